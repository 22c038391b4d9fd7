/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): IFormatEnumerator. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS;

public interface IFormatEnumerator extends org.omg.CORBA.Object {
	int NumFormats();
	void GetInfo(int start, int count, com.ralnoro.iom.SAS.IFormatServicePackage.IFTypeSeqHolder types, com.ralnoro.iom.SASIOMDefs.StringSeqHolder canonicalNames, BaseTypeSeqHolder baseTypes, com.ralnoro.iom.SASIOMDefs.LongSeqHolder minimumWidths, com.ralnoro.iom.SASIOMDefs.LongSeqHolder maximumWidths, com.ralnoro.iom.SASIOMDefs.LongSeqHolder defaultWidths, com.ralnoro.iom.SASIOMDefs.LongSeqHolder minimumDecimals, com.ralnoro.iom.SASIOMDefs.LongSeqHolder maximumDecimals, com.ralnoro.iom.SASIOMDefs.LongSeqHolder defaultDecimals, com.ralnoro.iom.SASIOMDefs.LongSeqHolder justifications, com.ralnoro.iom.SAS.IFormatServicePackage.ImplTypeSeqHolder implTypes, com.ralnoro.iom.SAS.IFormatServicePackage.FormattingMethodSeqHolder formattingMethods, com.ralnoro.iom.SASIOMDefs.StringSeqHolder correspondings, com.ralnoro.iom.SASIOMDefs.StringSeqHolder keywords, com.ralnoro.iom.SASIOMDefs.StringSeqHolder descriptions, com.ralnoro.iom.SASIOMDefs.StringSeqHolder examples) throws com.ralnoro.iom.SASIOMDefs.GenericError;
	void Close() throws com.ralnoro.iom.SASIOMDefs.GenericError;
}
