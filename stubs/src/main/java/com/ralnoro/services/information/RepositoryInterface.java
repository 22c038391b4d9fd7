/* Stand-in for the vendor platform's repository interface: a user's connection to one metadata repository (see README, "Stand-ins"). */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.browse.BrowseMetadataInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface RepositoryInterface extends Remote {
	/** The repository's id on the server, e.g. "A0000001.A5000001". */
	String getBase() throws RemoteException;

	/** The repository's name. */
	String getISName() throws RemoteException;

	String getHost() throws RemoteException;

	int getPort() throws RemoteException;

	ServerInterface getServer() throws RemoteException;

	UserContextInterface getUserContext() throws RemoteException;

	boolean isDestroyed() throws RemoteException;

	/** The root folder of the folder tree of the name (e.g. "BIP Tree"). */
	FolderInterface getRootFolder(String treeName) throws ServiceException, RemoteException;

	/** A new object of the type; it is written with its update method. */
	MetadataInterface newMetadata(String reposId, String name, String type) throws ServiceException, RemoteException;

	/** The objects of this repository that meet the filter. */
	List search(FilterInterface filter) throws ServiceException, RemoteException;

	/** The browse view of the object of the key, or null. */
	BrowseMetadataInterface browseFetch(String key, FilterInterface filter) throws ServiceException, RemoteException;

	void deleteEntity(MetadataInterface object) throws ServiceException, RemoteException;
}
