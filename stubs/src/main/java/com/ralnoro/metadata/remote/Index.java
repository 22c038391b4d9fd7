/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): Index, an index of a table. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Index extends PrimaryType {
	default AssociationList getColumns() throws RemoteException, MdException {
		return association("Columns");
	}

	default String getIndexName() throws RemoteException {
		return attribute("IndexName");
	}

	default int getIsClustered() throws RemoteException {
		String value = attribute("IsClustered");
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	default int getIsNoMiss() throws RemoteException {
		String value = attribute("IsNoMiss");
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	default int getIsUnique() throws RemoteException {
		String value = attribute("IsUnique");
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	default PhysicalTable getOwningPhysicalTable() throws RemoteException, MdException {
		return (PhysicalTable) association("OwningPhysicalTable").first();
	}
}
