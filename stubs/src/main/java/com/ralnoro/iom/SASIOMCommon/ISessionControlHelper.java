/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): ISessionControlHelper. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMCommon;

public abstract class ISessionControlHelper {
	/** Narrows a server object to ISessionControl; null when the object does not offer it. */
	public static com.ralnoro.iom.SASIOMCommon.ISessionControl narrow(org.omg.CORBA.Object obj) {
		return obj instanceof com.ralnoro.iom.SASIOMCommon.ISessionControl ? (com.ralnoro.iom.SASIOMCommon.ISessionControl) obj : null;
	}
}
