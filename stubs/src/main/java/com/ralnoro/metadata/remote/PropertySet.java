/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): PropertySet, a set of properties. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface PropertySet extends PrimaryType {
	default AssociationList getSetProperties(boolean load) throws RemoteException, MdException {
		return association("SetProperties");
	}

	default String getSetRole() throws RemoteException {
		return attribute("SetRole");
	}

	default void setSetRole(String value) throws RemoteException {
		attribute("SetRole", value);
	}
}
