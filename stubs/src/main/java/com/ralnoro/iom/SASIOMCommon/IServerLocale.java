/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): IServerLocale. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMCommon;

public interface IServerLocale extends org.omg.CORBA.Object {
	String ValidateLocale(String locale) throws com.ralnoro.iom.SASIOMDefs.GenericError;
}
