/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): ClassifierMap, a transformation that loads a table or cube. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface ClassifierMap extends Transformation {
	default AssociationList getClassifierSources(boolean load) throws RemoteException, MdException {
		return association("ClassifierSources");
	}

	default AssociationList getComputeLocations() throws RemoteException, MdException {
		return association("ComputeLocations");
	}
}
