package com.ralnoro.sap.shared.dal;

import com.ralnoro.workspace.WsAppServerFailException;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

/**
 * Table access by name. In AbstractSourceDesignerDAL, rows are read through the SAP engine libref,
 * and column descriptions come from either the engine dictionary or the metadata library,
 * depending on the context.
 */
public interface ITableDetailDataAccessLayer extends IDataAccessLayer {

	/**
	 * Get the content of a specified table
	 * @param table  Name of the table
	 * @param obs    Amount of records
	 * @return Object[] consisting of the column names (first entry) and a List containing
	 * 	the actual column value as List<pre>
	 * 		returnArray[0] = String[] - Column Names
	 * 		returnArray[1] = List - cell values
	 * </pre>
	 * @throws WsAppServerFailException Thrown if the submit to the SAS application server failed.
	 * @throws SQLException
	 * @throws RemoteException
	 */
	Object[] getTableContent( String table, int obs) 
			throws WsAppServerFailException, SQLException, RemoteException ;

	/**
	 * Get the column information of a given table
	 * @param table   Name of the table to retrieve Metadata from
	 * @return    List<SAPColumnDescriptor> containing description of available columns
	 * @throws WsAppServerFailException Thrown if the submit to the SAS application server failed.
	 * @throws SQLException
	 * @throws RemoteException
	 */
	List getColumnMetadata( String table) 
			throws WsAppServerFailException, SQLException, RemoteException;

}
