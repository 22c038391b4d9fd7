/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): TCPIPConnection, a TCP/IP connection. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface TCPIPConnection extends SASClientConnection {
	default void setDomains(AssociationList objects) throws RemoteException {
		association("Domains").set(objects);
	}
}
