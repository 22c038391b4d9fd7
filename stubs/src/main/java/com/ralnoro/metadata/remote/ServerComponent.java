/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): ServerComponent, a server. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface ServerComponent extends DeployedComponent {
	default AssociationList getComputeTasks() throws RemoteException, MdException {
		return association("ComputeTasks");
	}

	default AssociationList getSourceConnections() throws RemoteException, MdException {
		return association("SourceConnections");
	}
}
