/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): Key, a key of a table. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Key extends PrimaryType {
	default AssociationList getKeyedColumns() throws RemoteException, MdException {
		return association("KeyedColumns");
	}
}
