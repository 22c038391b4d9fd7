/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): PhysicalTable, a physical table. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface PhysicalTable extends DataTable {
	default String getSASTableName() throws RemoteException {
		return attribute("SASTableName");
	}

	default String getMemberType() throws RemoteException {
		return attribute("MemberType");
	}

	default void setDBMSType(String value) throws RemoteException {
		attribute("DBMSType", value);
	}

	default AssociationList getForeignKeys() throws RemoteException, MdException {
		return association("ForeignKeys");
	}

	default AssociationList getIndexes() throws RemoteException, MdException {
		return association("Indexes");
	}

	default AssociationList getUniqueKeys() throws RemoteException, MdException {
		return association("UniqueKeys");
	}
}
