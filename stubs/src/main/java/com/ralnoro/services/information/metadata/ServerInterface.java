/* Stand-in for the vendor platform's server component smart object interface (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

public interface ServerInterface extends MetadataInterface {
	/**
	 * The compute tasks of the server (smart objects).
	 *
	 * @param browse unused: objects are always read whole
	 */
	List getComputeTasks(boolean browse) throws ServiceException, RemoteException;
}
