/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): ForeignKey, a foreign key. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface ForeignKey extends Key {
	default AssociationList getKeyAssociations() throws RemoteException, MdException {
		return association("KeyAssociations");
	}

	default UniqueKey getPartnerUniqueKey() throws RemoteException, MdException {
		return (UniqueKey) association("PartnerUniqueKey").first();
	}

	default DataTable getTable() throws RemoteException, MdException {
		return (DataTable) association("Table").first();
	}
}
