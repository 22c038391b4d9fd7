/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): FeatureMap, a transformation that maps features (columns) to a target. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface FeatureMap extends Transformation {
	default AssociationList getAssociatedClassifierMaps(boolean load) throws RemoteException, MdException {
		return association("AssociatedClassifierMaps");
	}

	default AssociationList getFeatureSources(boolean load) throws RemoteException, MdException {
		return association("FeatureSources");
	}
}
