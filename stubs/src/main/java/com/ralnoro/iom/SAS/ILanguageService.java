/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): ILanguageService. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS;

public interface ILanguageService extends org.omg.CORBA.Object {
	IWorkspace Parent();
	boolean Async();
	void Async(boolean value);
	boolean SuspendOnError();
	void SuspendOnError(boolean value);
	void Submit(String statements) throws com.ralnoro.iom.SASIOMDefs.GenericError;
	void Cancel() throws com.ralnoro.iom.SASIOMDefs.GenericError;
	void Reset() throws com.ralnoro.iom.SASIOMDefs.GenericError;
	void Continue() throws com.ralnoro.iom.SASIOMDefs.GenericError;
	void ResetLogLineNumbers() throws com.ralnoro.iom.SASIOMDefs.GenericError;
	void FlushLogLines(int numLinesRequested, com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder carriageControls, com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder lineTypes, com.ralnoro.iom.SASIOMDefs.StringSeqHolder lines) throws com.ralnoro.iom.SASIOMDefs.GenericError;
	void FlushListLines(int numLinesRequested, com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder carriageControls, com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder lineTypes, com.ralnoro.iom.SASIOMDefs.StringSeqHolder lines) throws com.ralnoro.iom.SASIOMDefs.GenericError;
}
