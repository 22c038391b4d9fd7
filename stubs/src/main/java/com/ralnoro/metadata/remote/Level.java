/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): Level, an OLAP level. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Level extends PrimaryType {
	default int getCardinality() throws RemoteException {
		String value = attribute("Cardinality");
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	default AssociationList getHierarchies() throws RemoteException, MdException {
		return association("Hierarchies");
	}

	default Dimension getOwningDimension() throws RemoteException, MdException {
		return (Dimension) association("OwningDimension").first();
	}

	default String getSASFormat() throws RemoteException {
		return attribute("SASFormat");
	}

	default AssociationList getTargetFeatureMaps(boolean load) throws RemoteException, MdException {
		return association("TargetFeatureMaps");
	}

	default AssociationList getTargetTransformations(boolean load) throws RemoteException, MdException {
		return association("TargetTransformations");
	}

	default String getUniqueName() throws RemoteException {
		return attribute("UniqueName");
	}
}
