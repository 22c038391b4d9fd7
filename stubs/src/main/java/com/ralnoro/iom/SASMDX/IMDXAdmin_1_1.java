/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): IMDXAdmin_1_1. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASMDX;

public interface IMDXAdmin_1_1 extends IMDXAdmin {
	void ListMDXQueries(com.ralnoro.iom.SASIOMDefs.UUID session, com.ralnoro.iom.SASIOMDefs.UUIDSeqHolder ids, com.ralnoro.iom.SASIOMDefs.StringSeqHolder statements, ResultSetTypeSeqHolder types, com.ralnoro.iom.SASIOMDefs.StringSeqHolder lastUpdateTimes, com.ralnoro.iom.SASIOMDefs.LongSeqHolder sizes, com.ralnoro.iom.SASIOMDefs.LongSeqHolder totalCells, com.ralnoro.iom.SASIOMDefs.LongSeqHolder readCells) throws com.ralnoro.iom.SASIOMDefs.GenericError, NoSuchSession;
	void CancelMDXResultSet(com.ralnoro.iom.SASIOMDefs.UUID session, com.ralnoro.iom.SASIOMDefs.UUID resultSet) throws com.ralnoro.iom.SASIOMDefs.GenericError, NoSuchSession;
}
