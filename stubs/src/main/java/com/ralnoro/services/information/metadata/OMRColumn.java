/* Stand-in for the vendor platform's column smart object on a Column of the in-memory store (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.Column;
import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

public class OMRColumn extends Metadata implements ColumnInterface {
	private static final long serialVersionUID = 1L;

	public OMRColumn(Column column) throws RemoteException {
		super(column);
	}

	public DataTableInterface getTable() throws ServiceException, RemoteException {
		List tables = processAll(associated("Table"));
		return tables.isEmpty() ? null : (DataTableInterface) tables.get(0);
	}
}
