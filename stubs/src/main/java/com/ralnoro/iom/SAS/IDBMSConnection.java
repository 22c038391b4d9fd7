/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): IDBMSConnection. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS;

public interface IDBMSConnection extends org.omg.CORBA.Object {
	IDataSet ExecuteQuery(String query, boolean forwardOnly, org.omg.CORBA.IntHolder bookmarkLength, org.omg.CORBA.IntHolder warning, org.omg.CORBA.StringHolder warningMessage) throws com.ralnoro.iom.SASIOMDefs.GenericError;
	void Disconnect() throws com.ralnoro.iom.SASIOMDefs.GenericError;
}
