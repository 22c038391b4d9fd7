/* Stand-in for the vendor platform's logical server smart object interface (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

public interface LogicalServerInterface extends ServerInterface {
	/** The class id of the kind of server (workspace, pooled workspace, OLAP ...). */
	String getClassIdentifier() throws RemoteException;

	/** The server contexts (ServerContextInterface) the logical server serves in. */
	List getServed() throws ServiceException, RemoteException;
}
