/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): Dimension, an OLAP dimension. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Dimension extends PrimaryType {
	default AssociationList getCubes() throws RemoteException, MdException {
		return association("Cubes");
	}

	default AssociationList getCustomAssociations(boolean load) throws RemoteException, MdException {
		return association("CustomAssociations");
	}

	default Hierarchy getDefaultHierarchy() throws RemoteException, MdException {
		return (Hierarchy) association("DefaultHierarchy").first();
	}

	default String getDimensionType() throws RemoteException {
		return attribute("DimensionType");
	}

	default AssociationList getHierarchies() throws RemoteException, MdException {
		return association("Hierarchies");
	}

	default AssociationList getHierarchies(boolean load) throws RemoteException, MdException {
		return association("Hierarchies");
	}

	default AssociationList getLevels() throws RemoteException, MdException {
		return association("Levels");
	}

	default AssociationList getReferencedObjects(boolean load) throws RemoteException, MdException {
		return association("ReferencedObjects");
	}

	default String getUniqueName() throws RemoteException {
		return attribute("UniqueName");
	}
}
