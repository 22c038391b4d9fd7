/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): ServerContext, an application server context. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface ServerContext extends ServerComponent {
	default Machine getAssociatedMachine() throws RemoteException, MdException {
		return (Machine) association("AssociatedMachine").first();
	}

	default AssociationList getDataPackages() throws RemoteException, MdException {
		return association("DataPackages");
	}

	default String getSoftwareVersion() throws RemoteException {
		return attribute("SoftwareVersion");
	}

	default AssociationList getUsingComponents() throws RemoteException, MdException {
		return association("UsingComponents");
	}

	default AssociationList getUsingComponents(boolean load) throws RemoteException, MdException {
		return association("UsingComponents");
	}
}
