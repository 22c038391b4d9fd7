/* Stand-in for the vendor platform's logical server smart object on a LogicalServer of the in-memory store (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

public class OMRLogicalServer extends OMRServerComponent implements LogicalServerInterface {
	private static final long serialVersionUID = 1L;

	public OMRLogicalServer(LogicalServer server) throws RemoteException {
		super(server);
	}

	public String getClassIdentifier() throws RemoteException {
		return ((LogicalServer) getRepositoryEntity()).getClassIdentifier();
	}

	public List getServed() throws ServiceException, RemoteException {
		return processAll(associated("UsedByComponents"));
	}
}
