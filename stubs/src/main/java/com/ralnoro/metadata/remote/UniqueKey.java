/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): UniqueKey, a unique (or primary) key. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface UniqueKey extends Key {
	default AssociationList getForeignKeys() throws RemoteException, MdException {
		return association("ForeignKeys");
	}

	default int getIsPrimary() throws RemoteException {
		String value = attribute("IsPrimary");
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	default DataTable getTable() throws RemoteException, MdException {
		return (DataTable) association("Table").first();
	}
}
