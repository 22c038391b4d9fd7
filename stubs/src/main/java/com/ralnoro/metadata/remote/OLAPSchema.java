/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): OLAPSchema, an OLAP schema. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface OLAPSchema extends DeployedDataPackage {
	default AssociationList getCubes() throws RemoteException, MdException {
		return association("Cubes");
	}

	default AssociationList getCubes(boolean load) throws RemoteException, MdException {
		return association("Cubes");
	}
}
