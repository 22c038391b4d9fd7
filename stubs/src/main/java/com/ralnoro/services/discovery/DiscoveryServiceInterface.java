/* Stand-in for the vendor platform's discovery service interface (see README, "Stand-ins"). */
package com.ralnoro.services.discovery;

import com.ralnoro.services.ServiceException;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface DiscoveryServiceInterface extends Remote {
	/**
	 * The first registered service that meets the template.
	 *
	 * @throws ServiceNotAvailableException when no registered service meets it
	 */
	Object findService(ServiceTemplate template) throws ServiceNotAvailableException, ServiceException, RemoteException;
}
