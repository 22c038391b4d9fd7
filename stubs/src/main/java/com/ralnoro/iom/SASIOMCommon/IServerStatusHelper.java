/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): IServerStatusHelper. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMCommon;

public abstract class IServerStatusHelper {
	/** Narrows a server object to IServerStatus; null when the object does not offer it. */
	public static com.ralnoro.iom.SASIOMCommon.IServerStatus narrow(org.omg.CORBA.Object obj) {
		return obj instanceof com.ralnoro.iom.SASIOMCommon.IServerStatus ? (com.ralnoro.iom.SASIOMCommon.IServerStatus) obj : null;
	}
}
