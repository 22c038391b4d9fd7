/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): the base of every object the store hands out. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface MdObjectBase {
	String getId() throws RemoteException;

	String getName() throws RemoteException;

	/** The store that holds this object. */
	MdStore getObjectStore() throws RemoteException;
}
