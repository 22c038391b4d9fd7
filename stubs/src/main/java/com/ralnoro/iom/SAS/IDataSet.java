/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): IDataSet. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS;

public interface IDataSet extends org.omg.CORBA.Object {
	void GetColumnDefs(boolean[] columnSelect, org.omg.CORBA.IntHolder numberColumns, com.ralnoro.iom.SASIOMDefs.StringSeqHolder names, com.ralnoro.iom.SASIOMDefs.LongSeqHolder types, com.ralnoro.iom.SASIOMDefs.LongSeqHolder lengths, com.ralnoro.iom.SASIOMDefs.StringSeqHolder labels, com.ralnoro.iom.SASIOMDefs.StringSeqHolder formatNames, com.ralnoro.iom.SASIOMDefs.ShortSeqHolder formatWidths, com.ralnoro.iom.SASIOMDefs.ShortSeqHolder formatDecimals, com.ralnoro.iom.SASIOMDefs.ShortSeqHolder formatLengths, com.ralnoro.iom.SASIOMDefs.StringSeqHolder informatNames, com.ralnoro.iom.SASIOMDefs.ShortSeqHolder informatWidths, com.ralnoro.iom.SASIOMDefs.ShortSeqHolder informatDecimals, com.ralnoro.iom.SASIOMDefs.OctetSeqHolder sortedBy) throws com.ralnoro.iom.SASIOMDefs.GenericError;
	void GetRecordCounts(org.omg.CORBA.IntHolder logicalRecordCount, org.omg.CORBA.IntHolder physicalRecordCount) throws com.ralnoro.iom.SASIOMDefs.GenericError;
	void ReadRecords(int bookmarkType, int bookmarkOffset, byte[] bookmark, int numberRecords, int columnSelect, com.ralnoro.iom.SASIOMDefs.VariableArray2dOfStringHolder characterValues, com.ralnoro.iom.SASIOMDefs.VariableArray2dOfDoubleHolder numericValues, com.ralnoro.iom.SASIOMDefs.VariableArray2dOfOctetHolder missingValues, com.ralnoro.iom.SASIOMDefs.OctetSeqHolder bookmarks, org.omg.CORBA.IntHolder status) throws com.ralnoro.iom.SASIOMDefs.GenericError;
	void Close() throws com.ralnoro.iom.SASIOMDefs.GenericError;
}
