/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): Extension, a name/value extension of an object. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Extension extends PrimaryType {
	default String getValue() throws RemoteException {
		return attribute("Value");
	}
}
