/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): MdObjectStore, a client-side working set of metadata objects. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface MdObjectStore extends MdStore {
	/** A name of this store, unique in the process. */
	String getIdentifier() throws RemoteException;

	void removeElementFromStore(CMetadata object) throws RemoteException;

	/** Drops the working set; objects not written are lost. */
	void dispose() throws RemoteException;
}
