/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): IMeasureSet. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASMDX;

public interface IMeasureSet extends org.omg.CORBA.Object {
	int ReadRows(int start, int count, com.ralnoro.iom.SASIOMDefs.StringSeqHolder catalogs, com.ralnoro.iom.SASIOMDefs.StringSeqHolder schemas, com.ralnoro.iom.SASIOMDefs.StringSeqHolder cubes, com.ralnoro.iom.SASIOMDefs.StringSeqHolder names, com.ralnoro.iom.SASIOMDefs.StringSeqHolder uniqueNames, com.ralnoro.iom.SASIOMDefs.StringSeqHolder captions, com.ralnoro.iom.SASIOMDefs.UUIDSeqHolder guids, com.ralnoro.iom.SASIOMDefs.LongSeqHolder aggregators, com.ralnoro.iom.SASIOMDefs.LongSeqHolder dataTypes, com.ralnoro.iom.SASIOMDefs.ShortSeqHolder precisions, com.ralnoro.iom.SASIOMDefs.ShortSeqHolder scales, com.ralnoro.iom.SASIOMDefs.StringSeqHolder units, com.ralnoro.iom.SASIOMDefs.StringSeqHolder descriptions) throws com.ralnoro.iom.SASIOMDefs.GenericError, InvalidRow;
	void Close() throws com.ralnoro.iom.SASIOMDefs.GenericError;
}
