/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): PropertyType, the type of a property. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface PropertyType extends PrimaryType {
	default void setSQLType(int value) throws RemoteException {
		attribute("SQLType", value);
	}
}
