/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): DeployedDataPackage, a deployed package of data (library, schema). */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface DeployedDataPackage extends PrimaryType {
	default AssociationList getDeployedComponents() throws RemoteException, MdException {
		return association("DeployedComponents");
	}

	default AssociationList getDeployedComponents(boolean load) throws RemoteException, MdException {
		return association("DeployedComponents");
	}
}
