/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): AccessControlEntry, an access control entry. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface AccessControlEntry extends PrimaryType {
	default AssociationList getAssociatedConditions(boolean load) throws RemoteException, MdException {
		return association("AssociatedConditions");
	}

	default AssociationList getIdentities() throws RemoteException, MdException {
		return association("Identities");
	}

	default AssociationList getIdentities(boolean load) throws RemoteException, MdException {
		return association("Identities");
	}

	default AssociationList getPermissions() throws RemoteException, MdException {
		return association("Permissions");
	}

	default AssociationList getPermissions(boolean load) throws RemoteException, MdException {
		return association("Permissions");
	}

	default void setAssociatedCondition(PermissionCondition object) throws RemoteException {
		association("AssociatedConditions").set(object == null ? java.util.List.of() : java.util.List.of(object));
	}
}
