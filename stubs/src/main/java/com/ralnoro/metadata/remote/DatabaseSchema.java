/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): DatabaseSchema, a database schema. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface DatabaseSchema extends RelationalSchema {
	default String getSchemaName() throws RemoteException {
		return attribute("SchemaName");
	}
}
