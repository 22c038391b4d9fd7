/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): CustomAssociation, a named association between objects. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface CustomAssociation extends PrimaryType {
	default AssociationList getAssociatedObjects(boolean load) throws RemoteException, MdException {
		return association("AssociatedObjects");
	}

	default String getPartnerName() throws RemoteException {
		return attribute("PartnerName");
	}
}
