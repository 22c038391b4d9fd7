/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): IOptionService. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS;

public interface IOptionService extends org.omg.CORBA.Object {
	void GetOptions(String[] names, com.ralnoro.iom.SAS.IOptionServicePackage.DataTypeSeqHolder types, com.ralnoro.iom.SASIOMDefs.BooleanSeqHolder isPortable, com.ralnoro.iom.SASIOMDefs.BooleanSeqHolder isStartupOnly, com.ralnoro.iom.SASIOMDefs.StringSeqHolder values, com.ralnoro.iom.SASIOMDefs.LongSeqHolder errorIndices, com.ralnoro.iom.SAS.IOptionServicePackage.GetErrorSeqHolder errorCodes, com.ralnoro.iom.SASIOMDefs.StringSeqHolder errorMessages) throws com.ralnoro.iom.SASIOMDefs.GenericError;
	void SetOptions(String[] names, String[] values, com.ralnoro.iom.SASIOMDefs.LongSeqHolder errorIndices, com.ralnoro.iom.SAS.IOptionServicePackage.SetErrorSeqHolder errorCodes, com.ralnoro.iom.SASIOMDefs.StringSeqHolder errorMessages) throws com.ralnoro.iom.SASIOMDefs.GenericError;
}
