/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): KeyAssociation, a pair of foreign key and unique key columns. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface KeyAssociation extends PrimaryType {
	default Column getForeignKeyColumn() throws RemoteException, MdException {
		return (Column) association("ForeignKeyColumn").first();
	}

	default Column getUniqueKeyColumn() throws RemoteException, MdException {
		return (Column) association("UniqueKeyColumn").first();
	}
}
