/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): ISession_1_2Helper. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASMDX;

public abstract class ISession_1_2Helper {
	/** Narrows a server object to ISession_1_2; null when the object does not offer it. */
	public static com.ralnoro.iom.SASMDX.ISession_1_2 narrow(org.omg.CORBA.Object obj) {
		return obj instanceof com.ralnoro.iom.SASMDX.ISession_1_2 ? (com.ralnoro.iom.SASMDX.ISession_1_2) obj : null;
	}
}
