/* Stand-in for the vendor platform's OMI repository interface: a repository of the metadata server with its objects and authorization (see README, "Stand-ins"). */
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.rmi.RemoteException;
import java.util.List;

public interface OMIRepositoryInterface extends RepositoryInterface {
	/** A new metadata object of the type in this repository; written by updateMetadataAll. */
	Root createMetadata(String name, String type) throws ServiceException, RemoteException;

	/** Deletes the objects (metadata objects or smart objects). */
	void deleteEntities(List objects) throws ServiceException, RemoteException;

	MetadataInterface factoryProcess(Object repositoryEntity) throws ServiceException, RemoteException;

	String getDefaultRepositoryId() throws RemoteException;

	String getDefaultRepositoryName() throws RemoteException;

	/** Whether the repository of the id is one this repository depends on. */
	boolean isParent(String reposId) throws RemoteException;

	/**
	 * Whether the identity (the connected user when empty) has the permission on the resource
	 * ("OMSOBJ:Type/Id").
	 */
	boolean isAuthorized(String identity, String resourceURI, String permission) throws ServiceException, RemoteException;

	AuthResult isAuthorizedWithConditions(String identity, String resourceURI, String permission) throws ServiceException, RemoteException;

	/** Whether the user has the permission (e.g. "WriteMetadata") on the repository itself. */
	boolean isUserAuthorizedInRepository(String permission) throws ServiceException, RemoteException;
}
