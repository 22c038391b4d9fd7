/* Stand-in for the vendor platform's table smart object on a DataTable of the in-memory store (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.DataTable;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

public class OMRPhysicalTable extends Metadata implements DataTableInterface {
	private static final long serialVersionUID = 1L;

	public OMRPhysicalTable(DataTable table) throws RemoteException {
		super(table);
	}

	public String getReposKey() throws RemoteException {
		return getEntityKey();
	}

	public String getTableName() throws RemoteException {
		return ((DataTable) getRepositoryEntity()).getTableName();
	}

	public RelationalSchemaInterface getSchema() throws ServiceException, RemoteException {
		List schemas = processAll(associated("TablePackage"));
		return schemas.isEmpty() ? null : (RelationalSchemaInterface) schemas.get(0);
	}

	/** The columns (OMRColumn) of the table. */
	public List getColumns() throws ServiceException, RemoteException {
		try {
			return processAll(((DataTable) getRepositoryEntity()).getColumns());
		} catch (MdException e) {
			throw new ServiceException(e, "Cannot read the columns of " + getName());
		}
	}
}
