/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): IWorkspace. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS;

public interface IWorkspace extends org.omg.CORBA.Object {
	String Name();
	String UniqueIdentifier();
	ILanguageService LanguageService();
	IDataService DataService();
	IUtilities Utilities();
	void Close() throws com.ralnoro.iom.SASIOMDefs.GenericError;
}
