/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): MdStore, a store of metadata objects. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface MdStore {
	MdFactory getFactory() throws RemoteException;

	/** The store this one reads from and writes to, or null. */
	MdStore getOwningStore() throws RemoteException;
}
