/* Stand-in for the vendor's compute (workspace) server interfaces (IOM): ILanguageEvents_1_1, the events a language service sends to a listener while code runs. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASEvents;

public interface ILanguageEvents_1_1 extends org.omg.CORBA.Object {
	void ProcStart(String procname);
	void SubmitComplete(int sasrc);
	void ProcComplete(String procname);
	void DatastepStart();
	void DatastepComplete();
	void StepError();
	void GlobalstmtComplete(String stmt);
	void GlobalstmtError(String stmt);
}
