/* Stand-in for the vendor platform's information server interface: a metadata server a user is connected to (see README, "Stand-ins"). */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.user.UserIdentityInterface;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface ServerInterface extends Remote {
	String getHost() throws ServiceException, RemoteException;

	int getPort() throws ServiceException, RemoteException;

	/** The authentication domain of the server. */
	String getDomain() throws ServiceException, RemoteException;

	/**
	 * The object of the key: an entity key ("OMSOBJ:Type/Id") or "Id/Type".
	 *
	 * @param browse unused: objects are always read whole
	 */
	MetadataInterface fetch(String key, boolean browse) throws ServiceException, RemoteException;

	/** The objects of all the user's repositories that meet the filter. */
	List search(FilterInterface filter) throws ServiceException, RemoteException;

	/** As search, as browse objects (BrowseMetadataInterface). */
	List browseSearch(FilterInterface filter) throws ServiceException, RemoteException;

	/** The smart object (MetadataInterface) of a metadata object. */
	MetadataInterface factoryProcess(Object repositoryEntity) throws ServiceException, RemoteException;

	/** Drops the objects read and not written; with reset, the repositories start new working sets. */
	void clearPendingChanges(boolean reset) throws ServiceException, RemoteException;

	/** An identity of the user with a password good for one sign-in. */
	UserIdentityInterface generatePassword(String domain) throws ServiceException, RemoteException;
}
