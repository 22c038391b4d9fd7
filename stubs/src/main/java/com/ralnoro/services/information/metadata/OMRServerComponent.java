/* Stand-in for the vendor platform's server component smart object on a ServerComponent of the in-memory store (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.ServerComponent;
import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

public class OMRServerComponent extends Metadata implements ServerInterface {
	private static final long serialVersionUID = 1L;

	public OMRServerComponent(ServerComponent server) throws RemoteException {
		super(server);
	}

	public List getComputeTasks(boolean browse) throws ServiceException, RemoteException {
		return processAll(associated("ComputeTasks"));
	}
}
