/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): SASLibrary, a library. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface SASLibrary extends RelationalSchema {
	default String getEngine() throws RemoteException {
		return attribute("Engine");
	}

	default int getIsDBMSLibname() throws RemoteException {
		String value = attribute("IsDBMSLibname");
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	default int getIsPreassigned() throws RemoteException {
		String value = attribute("IsPreassigned");
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	default SASClientConnection getLibraryConnection() throws RemoteException, MdException {
		return (SASClientConnection) association("LibraryConnection").first();
	}

	default String getLibref() throws RemoteException {
		return attribute("Libref");
	}
}
