/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): IDataService. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS;

public interface IDataService extends org.omg.CORBA.Object {
	void ListLibrefs(com.ralnoro.iom.SASIOMDefs.StringSeqHolder names) throws com.ralnoro.iom.SASIOMDefs.GenericError;
	ILibref UseLibref(String name) throws com.ralnoro.iom.SASIOMDefs.GenericError, InvalidPName, com.ralnoro.iom.SAS.IDataServicePackage.NoLibrary;
	ILibref AssignLibref(String name, String engine, String physicalName, String options) throws com.ralnoro.iom.SASIOMDefs.GenericError, InvalidLName, InvalidPName, NoAccessMethod, LNameNoAssign, com.ralnoro.iom.SAS.IDataServicePackage.InvalidEngine, com.ralnoro.iom.SAS.IDataServicePackage.NoLibrary;
	void DeassignLibref(String name) throws com.ralnoro.iom.SASIOMDefs.GenericError, com.ralnoro.iom.SAS.IDataServicePackage.NoWorkDeassign, com.ralnoro.iom.SAS.IDataServicePackage.LibraryInUse, com.ralnoro.iom.SAS.IDataServicePackage.NoLibrary;
	IDBMSConnection ConnectToDBMS(String engine, String options, org.omg.CORBA.IntHolder warning, org.omg.CORBA.StringHolder warningMessage) throws com.ralnoro.iom.SASIOMDefs.GenericError;
}
