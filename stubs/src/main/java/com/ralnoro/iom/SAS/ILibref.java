/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): ILibref. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS;

public interface ILibref extends org.omg.CORBA.Object {
	String Name();
	void ListDataSets(com.ralnoro.iom.SASIOMDefs.StringSeqHolder names) throws com.ralnoro.iom.SASIOMDefs.GenericError;
	IDataSet OpenDataSet(int flags, String name, String options, String[] passwords, org.omg.CORBA.StringHolder label, org.omg.CORBA.StringHolder type, com.ralnoro.iom.SASIOMDefs.DateTimeHolder dateCreated, com.ralnoro.iom.SASIOMDefs.DateTimeHolder dateModified, org.omg.CORBA.IntHolder recordLength, org.omg.CORBA.StringHolder compressionRoutine, org.omg.CORBA.IntHolder bookmarkLength, org.omg.CORBA.IntHolder logicalRecordCount, org.omg.CORBA.IntHolder physicalRecordCount, org.omg.CORBA.IntHolder attributes) throws com.ralnoro.iom.SASIOMDefs.GenericError, InvalidPassword, com.ralnoro.iom.SAS.ILibrefPackage.NoMember, NoReplace;
}
