/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): Directory, a directory. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Directory extends PrimaryType {
	default String getDirectoryName() throws RemoteException {
		return attribute("DirectoryName");
	}
}
