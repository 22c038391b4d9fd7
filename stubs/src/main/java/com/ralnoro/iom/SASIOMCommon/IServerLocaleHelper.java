/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): IServerLocaleHelper. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMCommon;

public abstract class IServerLocaleHelper {
	/** Narrows a server object to IServerLocale; null when the object does not offer it. */
	public static com.ralnoro.iom.SASIOMCommon.IServerLocale narrow(org.omg.CORBA.Object obj) {
		return obj instanceof com.ralnoro.iom.SASIOMCommon.IServerLocale ? (com.ralnoro.iom.SASIOMCommon.IServerLocale) obj : null;
	}
}
