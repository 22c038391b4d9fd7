/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): ISession_1_1. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASMDX;

public interface ISession_1_1 extends ISession {
	void CloseResultSet(com.ralnoro.iom.SASIOMDefs.UUID id) throws com.ralnoro.iom.SASIOMDefs.GenericError;
	void ListQueries(com.ralnoro.iom.SASIOMDefs.StringSeqHolder statements, ResultSetTypeSeqHolder types, com.ralnoro.iom.SASIOMDefs.BooleanSeqHolder isRunning, com.ralnoro.iom.SASIOMDefs.LongSeqHolder sizes) throws com.ralnoro.iom.SASIOMDefs.GenericError;
	void ListQueries_2(com.ralnoro.iom.SASIOMDefs.UUIDSeqHolder ids, com.ralnoro.iom.SASIOMDefs.StringSeqHolder statements, ResultSetTypeSeqHolder types, com.ralnoro.iom.SASIOMDefs.StringSeqHolder lastUpdateTimes, com.ralnoro.iom.SASIOMDefs.LongSeqHolder sizes, com.ralnoro.iom.SASIOMDefs.LongSeqHolder totalCells, com.ralnoro.iom.SASIOMDefs.LongSeqHolder readCells) throws com.ralnoro.iom.SASIOMDefs.GenericError;
}
