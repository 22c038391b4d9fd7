/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): PermissionCondition, a condition of a permission. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface PermissionCondition extends PrimaryType {
	default String getText() throws RemoteException {
		return attribute("Text");
	}

	default void setText(String value) throws RemoteException {
		attribute("Text", value);
	}
}
