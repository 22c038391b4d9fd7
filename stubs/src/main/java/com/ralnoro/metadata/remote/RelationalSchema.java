/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): RelationalSchema, a relational schema. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface RelationalSchema extends DeployedDataPackage {
	default AssociationList getTables() throws RemoteException, MdException {
		return association("Tables");
	}

	default AssociationList getTables(boolean load) throws RemoteException, MdException {
		return association("Tables");
	}

	default AssociationList getUsedByPackages() throws RemoteException, MdException {
		return association("UsedByPackages");
	}

	default AssociationList getUsedByPackages(boolean load) throws RemoteException, MdException {
		return association("UsedByPackages");
	}

	default AssociationList getUsingPackages() throws RemoteException, MdException {
		return association("UsingPackages");
	}

	default AssociationList getUsingPackages(boolean load) throws RemoteException, MdException {
		return association("UsingPackages");
	}
}
