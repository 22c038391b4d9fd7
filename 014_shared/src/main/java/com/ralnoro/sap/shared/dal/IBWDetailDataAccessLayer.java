package com.ralnoro.sap.shared.dal;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.workspace.WsAppServerCodeException;
import com.ralnoro.workspace.WsAppServerFailException;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

/**
 * Adds BW lookups to the table detail operations. getODSName maps an InfoSpoke's internal name to
 * the external name that the list and data model methods take.
 */
public interface IBWDetailDataAccessLayer extends ITableDetailDataAccessLayer {
	/**
	 * Return the external name for the InfoSpoke identified by <code>intName</code>.
	 * @param intName  <i>internal name</i> of the InfoSpoke 
	 * @return    The <i>external name</i> representing the InfoSpoke
	 * @throws WsAppServerFailException Thrown if the submit to the SAS application server failed.
	 * @throws WsAppServerCodeException Thrown if the execution of the SAS code failed.
	 * @throws MdException
	 * @throws RemoteException
	 */
	String getODSName(String intName) 
			throws WsAppServerFailException, WsAppServerCodeException, MdException,
			       RemoteException;
	
	/**
	 * Returns the ODS objects for the given InfoSpoke
	 * @param externalName   <i>external name</i> representing chosen InfoSpoke
	 * @param showCompTables If <code>false</code> control tables will be excluded
	 * 		from the list
	 * @return	ODS objects for the given <code>externalName</code>
	 * @throws WsAppServerFailException Thrown if the submit to the SAS application server failed.
	 * @throws WsAppServerCodeException Thrown if the execution of the SAS code failed.
	 * @throws SQLException
	 * @throws MdException
	 * @throws RemoteException
	 */
	Object[] getListOfTables(String externalName, boolean showCompTables) 
			throws WsAppServerFailException, WsAppServerCodeException, SQLException, 
			MdException, RemoteException;

	/**
	 * Returns the InfoObjects for the given InfoSpoke
	 * @param externalName   <i>external name</i> representing chosen InfoSpoke
	 * @param showCompTables If <code>false</code> control tables will be excluded
	 * @return	InfoObjects for the given <code>externalName</code>
	 * @throws WsAppServerFailException Thrown if the submit to the SAS application server failed.
	 * @throws WsAppServerCodeException Thrown if the execution of the SAS code failed.
	 * @throws SQLException
	 * @throws MdException
	 * @throws RemoteException
	 */
	Object[] getListOfInfoObjects(String externalName, boolean showCompTables)
			throws WsAppServerFailException, WsAppServerCodeException, SQLException,
			MdException, RemoteException;

	/**
	 * Returns a list containing the objects of the datamodel
	 * @param externalName
	 * @param showCompTables  If <code>false</code> control tables will be excluded from the list
	 * @param getFacts
	 * @return List containing the objects of the datamodel
	 * @throws WsAppServerFailException
	 * @throws WsAppServerCodeException
	 * @throws SQLException
	 * @throws MdException
	 * @throws RemoteException
	 */
	List getDataModel(String externalName, boolean showCompTables, boolean getFacts) 
			throws WsAppServerFailException, WsAppServerCodeException, SQLException,
			MdException, RemoteException;

}
