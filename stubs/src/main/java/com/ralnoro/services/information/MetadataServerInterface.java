/* Stand-in for the vendor platform's metadata server interface (see README, "Stand-ins"). */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

public interface MetadataServerInterface extends ServerInterface {
	/** The repositories (RepositoryInterface) the user is connected to on this server. */
	List getRepositories() throws ServiceException, RemoteException;
}
