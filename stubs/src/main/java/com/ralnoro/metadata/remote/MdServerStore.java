/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): MdServerStore, the client's side of the connection to the metadata server. */
package com.ralnoro.metadata.remote;

import com.ralnoro.meta.SASOMI.IOMI;

import java.rmi.RemoteException;
import java.util.Map;

public interface MdServerStore extends MdStore {
	/** The objects read through this connection, by FQID. */
	Map<String, CMetadata> getDetailObjectMap() throws RemoteException;

	/** The server's own interface (for the security administration calls). */
	IOMI getCMRHandle() throws RemoteException;
}
