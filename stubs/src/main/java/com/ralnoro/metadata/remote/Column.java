/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): Column, a table column. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Column extends PrimaryType {
	default String getColumnName() throws RemoteException {
		return attribute("ColumnName");
	}

	default int getColumnLength() throws RemoteException {
		String value = attribute("ColumnLength");
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	default int getColumnType() throws RemoteException {
		String value = attribute("ColumnType");
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	default int getSASColumnLength() throws RemoteException {
		String value = attribute("SASColumnLength");
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	default String getSASColumnName() throws RemoteException {
		return attribute("SASColumnName");
	}

	default String getSASColumnType() throws RemoteException {
		return attribute("SASColumnType");
	}

	default String getSASFormat() throws RemoteException {
		return attribute("SASFormat");
	}

	default AssociationList getIndexes() throws RemoteException, MdException {
		return association("Indexes");
	}

	default AssociationList getKeys() throws RemoteException, MdException {
		return association("Keys");
	}

	default DataTable getTable() throws RemoteException, MdException {
		return (DataTable) association("Table").first();
	}
}
