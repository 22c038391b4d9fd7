/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): TextStore, a stored text. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface TextStore extends Text {
	default String getStoredText() throws RemoteException {
		return attribute("StoredText");
	}

	default void setStoredText(String value) throws RemoteException {
		attribute("StoredText", value);
	}
}
