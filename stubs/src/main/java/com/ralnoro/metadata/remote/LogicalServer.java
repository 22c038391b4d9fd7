/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): LogicalServer, a logical server. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface LogicalServer extends ServerComponent {
	default String getClassIdentifier() throws RemoteException {
		return attribute("ClassIdentifier");
	}

	default AssociationList getUsedByComponents() throws RemoteException, MdException {
		return association("UsedByComponents");
	}

	default AssociationList getUsingComponents() throws RemoteException, MdException {
		return association("UsingComponents");
	}
}
