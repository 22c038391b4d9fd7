/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): DataTable, a table or view. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface DataTable extends PrimaryType {
	default String getTableName() throws RemoteException {
		return attribute("TableName");
	}

	default AssociationList getColumns(boolean load) throws RemoteException, MdException {
		return association("Columns");
	}

	default AssociationList getColumns() throws RemoteException, MdException {
		return association("Columns");
	}

	default RelationalSchema getTablePackage() throws RemoteException, MdException {
		return (RelationalSchema) association("TablePackage").first();
	}
}
