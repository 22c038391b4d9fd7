/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): Text, a text object. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Text extends PrimaryType {
	default void setTextRole(String value) throws RemoteException {
		attribute("TextRole", value);
	}

	default AssociationList getObjects() throws RemoteException, MdException {
		return association("Objects");
	}
}
