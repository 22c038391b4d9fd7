/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): Variable, a substitution variable. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Variable extends PrimaryType {
	default String getMarker() throws RemoteException {
		return attribute("Marker");
	}

	default void setMarker(String value) throws RemoteException {
		attribute("Marker", value);
	}

	default Root getAssociatedObject() throws RemoteException, MdException {
		return (Root) association("AssociatedObject").first();
	}

	default void setAssociatedObject(Root object) throws RemoteException {
		association("AssociatedObject").set(object == null ? java.util.List.of() : java.util.List.of(object));
	}
}
