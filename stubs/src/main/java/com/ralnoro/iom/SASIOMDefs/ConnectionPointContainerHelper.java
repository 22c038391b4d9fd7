/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): ConnectionPointContainerHelper. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMDefs;

public abstract class ConnectionPointContainerHelper {
	/** Narrows a server object to ConnectionPointContainer; null when the object does not offer it. */
	public static com.ralnoro.iom.SASIOMDefs.ConnectionPointContainer narrow(org.omg.CORBA.Object obj) {
		return obj instanceof com.ralnoro.iom.SASIOMDefs.ConnectionPointContainer ? (com.ralnoro.iom.SASIOMDefs.ConnectionPointContainer) obj : null;
	}
}
