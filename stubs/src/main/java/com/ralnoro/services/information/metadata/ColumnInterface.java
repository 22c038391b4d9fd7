/* Stand-in for the vendor platform's column smart object interface (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;

public interface ColumnInterface extends MetadataInterface {
	/** The table of the column. */
	DataTableInterface getTable() throws ServiceException, RemoteException;
}
