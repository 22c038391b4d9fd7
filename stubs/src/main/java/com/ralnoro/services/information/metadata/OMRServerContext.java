/* Stand-in for the vendor platform's server context smart object on a ServerContext of the in-memory store (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

public class OMRServerContext extends OMRServerComponent implements ServerContextInterface {
	private static final long serialVersionUID = 1L;

	public OMRServerContext(ServerContext context) throws RemoteException {
		super(context);
	}

	public List getServers() throws ServiceException, RemoteException {
		return processAll(associated("UsingComponents"));
	}
}
