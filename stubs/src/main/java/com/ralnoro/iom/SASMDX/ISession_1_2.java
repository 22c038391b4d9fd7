/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): ISession_1_2. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASMDX;

public interface ISession_1_2 extends ISession_1_1 {
	String MemberTranslate(String cube, String inLocale, String outLocale, String[] members, com.ralnoro.iom.SASIOMDefs.StringSeqHolder translated, com.ralnoro.iom.SASIOMDefs.LongSeqHolder status) throws com.ralnoro.iom.SASIOMDefs.GenericError;
}
