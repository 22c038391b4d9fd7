/* Stand-in for the vendor platform's stored process service object interface (see README, "Stand-ins"). */
package com.ralnoro.services.storedprocess;

import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.LogicalServerInterface;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface StoredProcessInterface extends Remote {
	String getName() throws RemoteException;

	/** The logical server the stored process runs on, or null. */
	LogicalServerInterface getServer() throws RemoteException;

	/** The parameters of the stored process. */
	AttributeDescriptorInterface[] getParameters() throws ServiceException, RemoteException;
}
