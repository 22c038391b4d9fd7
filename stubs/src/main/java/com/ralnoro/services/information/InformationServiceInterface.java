/* Stand-in for the vendor platform's information service interface: connections of users to the metadata repositories (see README, "Stand-ins"). */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface InformationServiceInterface extends Remote {
	/** The repositories (RepositoryDef) of the metadata server. */
	List getReposDefs() throws RemoteException;

	/** Connects the user to the repository. */
	RepositoryInterface connect(UserContextInterface user, RepositoryDef def) throws ServiceException, RemoteException;

	/** Connects the user to the repository of the name; null when there is none. */
	RepositoryInterface connectByName(UserContextInterface user, String name) throws ServiceException, RemoteException;

	/** The object at the path, or null when there is none. */
	MetadataInterface getObjectByPath(UserContextInterface user, PathUrl path) throws ServiceException, RemoteException;

	/** Makes the service work on its own, without a remote information service. */
	void setIsolated() throws RemoteException;
}
