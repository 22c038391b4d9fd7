/* Stand-in for the vendor platform's server context (application server) smart object interface (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

public interface ServerContextInterface extends ServerInterface {
	/** The logical servers (LogicalServerInterface) of the context. */
	List getServers() throws ServiceException, RemoteException;
}
