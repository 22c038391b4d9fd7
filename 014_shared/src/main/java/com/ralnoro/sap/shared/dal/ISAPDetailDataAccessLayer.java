package com.ralnoro.sap.shared.dal;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.services.ServiceException;
import com.ralnoro.workspace.WsAppServerCodeException;
import com.ralnoro.workspace.WsAppServerFailException;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

/**
 * Queries against the metadata server and the SAS session about SAP components and libraries.
 */
public interface ISAPDetailDataAccessLayer extends IDataAccessLayer {

	/**
	 * Retrieve a list of all R/3 Application Server objects defined to the Metadata Server.
	 * @return a <code>List</code> containing R/3 Application Server objects.  
	 * @throws MdException
	 * @throws RemoteException
	 */
	List getListOfSAPDeployedComponents() throws MdException, RemoteException;

	/**
	 * Returns a <code>List</code> of all BASE/SAP Engine Library objects registered
	 * in the Metadata Repository. 
	 * @return a <code>List</code> of all BASE/SAP Engine Library objects
	 * @throws ServiceException
	 * @throws MdException
	 * @throws RemoteException
	 */
	List getListOfSASBaseLibraries() throws ServiceException, 
											MdException, RemoteException;

	/**
	 * @param name Name of the library object
	 * @param id		Objects ID of the library object
	 * @return a SASLibrary object representing the library object specified
	 * @throws MdException
	 * @throws RemoteException
	 */
	SASLibrary getLibraryObject(String name, String id) throws MdException, RemoteException;

	/**
	 * Returns an array containing information regarding the existence of standard
	 * tables (Infoobject tables,.. ) within SAS Metadata library
	 * @param metaLib    The SAS Metadata Library (input)
	 * @return  Array consisting of existence indicators <pre>
	 * ret[0] - Table 
	 * ret[1] - Field
	 * ret[2] - DM
	 * ret[3] - ET 
	 * ret[4] - InfoObjects	
	 * </pre>
	 * @throws WsAppServerFailException Thrown if the submit to the SAS application server failed.
	 * @throws WsAppServerCodeException Thrown if the execution of the SAS code failed.
	 * @throws SQLException
	 * @throws RemoteException
	 */
	boolean[] getMetaDataExistence(SASLibrary metaLib) 
					throws WsAppServerFailException, WsAppServerCodeException, 
					SQLException, RemoteException;

	/**
	 * Returns an array with the SAP Macro variables.
	 * @return String Array containing the following information 
	 * 			ret[0] SAP System ID   
	 * 			ret[1] BW Host         
	 * 			ret[2] Language Code   
	 * 			ret[3] Character Type  
	 * @throws WsAppServerFailException Thrown if the submit to the SAS application server failed.
	 * @throws WsAppServerCodeException Thrown if the execution of the SAS code failed.
	 * @throws SQLException
	 */
	String[] getSAPMacroVariables() throws WsAppServerFailException, 
	                                   WsAppServerCodeException, SQLException;
	
}
