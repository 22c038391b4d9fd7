/* Stand-in for the vendor platform's table smart object interface (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;

public interface DataTableInterface extends MetadataInterface {
	/** The table's key on the server (its entity key). */
	String getReposKey() throws ServiceException, RemoteException;

	String getTableName() throws RemoteException;

	/** The library or schema holding the table, or null. */
	RelationalSchemaInterface getSchema() throws ServiceException, RemoteException;
}
