/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): Hierarchy, an OLAP hierarchy. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Hierarchy extends PrimaryType {
	default String getAllMember() throws RemoteException {
		return attribute("AllMember");
	}

	default AssociationList getCalculatedMembers() throws RemoteException, MdException {
		return association("CalculatedMembers");
	}

	default String getDefaultMember() throws RemoteException {
		return attribute("DefaultMember");
	}

	default AssociationList getLevels() throws RemoteException, MdException {
		return association("Levels");
	}

	default AssociationList getLevels(boolean load) throws RemoteException, MdException {
		return association("Levels");
	}

	default AssociationList getNamedSets() throws RemoteException, MdException {
		return association("NamedSets");
	}

	default Dimension getOwningDimension() throws RemoteException, MdException {
		return (Dimension) association("OwningDimension").first();
	}

	default String getUniqueName() throws RemoteException {
		return attribute("UniqueName");
	}
}
