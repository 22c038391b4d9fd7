package com.ralnoro.sap.shared.dal;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.sap.shared.SAPWizardContext;
import com.ralnoro.workspace.WsAppServer;
import com.ralnoro.workspace.WsAppServerCodeException;
import com.ralnoro.workspace.WsAppServerFailException;
import com.ralnoro.workspace.WsAppServerLibraryException;

import java.rmi.RemoteException;

/**
 * Setup shared by all data access layers. The setters supply the server, context, repository and
 * store that the query methods rely on, so they must be called first.
 */
public interface IDataAccessLayer {

	/**
	 * In AbstractBaseDataAccessLayer, passing a different server disposes the one held before.
	 */
	void setAppServer(WsAppServer server);

	void setSAPContext(SAPWizardContext ctx);
	
	void setRepository(CMetadata repository);
	
	void setMdObjectStore(MdObjectStore store);
	
	/**
	 * initialize the Application Server
	 * @throws WsAppServerFailException Thrown if the submit to the SAS application server failed.
	 * @throws WsAppServerCodeException Thrown if the execution of the SAS code failed.
	 */
	void initializeAppServer() throws WsAppServerFailException, WsAppServerCodeException;
	
	/**
	 * Assign the Libraryref to a library pointing to the BASE/SAP Engine
	 * This will clear any existing libref first
	 * @throws WsAppServerFailException Thrown if the submit to the SAS application server failed.
	 * @throws WsAppServerLibraryException
	 * @throws WsAppServerCodeException Thrown if the execution of the SAS code failed.
	 * @throws RemoteException
	 * @throws MdException
	 */
	void assignSAPLibrary() throws WsAppServerFailException, WsAppServerLibraryException,
					WsAppServerCodeException, RemoteException, MdException;

	/**
	 * Assign the Libraryref to a library pointing to the Metadata Library
	 * This will clear any existing libref first
	 * @throws WsAppServerFailException Thrown if the submit to the SAS application server failed.
	 * @throws WsAppServerLibraryException
	 * @throws WsAppServerCodeException Thrown if the execution of the SAS code failed.
	 * @throws RemoteException
	 * @throws MdException
	 */
	void assignSAPMetadataLibrary() throws WsAppServerFailException, 
								WsAppServerLibraryException, WsAppServerCodeException, RemoteException,
								 MdException;

}
