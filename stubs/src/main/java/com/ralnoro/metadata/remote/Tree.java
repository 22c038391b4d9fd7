/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): Tree, a folder. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Tree extends PrimaryType {
	default AssociationList getMembers() throws RemoteException, MdException {
		return association("Members");
	}

	default Tree getParentTree() throws RemoteException, MdException {
		return (Tree) association("ParentTree").first();
	}

	default AssociationList getSubTrees() throws RemoteException, MdException {
		return association("SubTrees");
	}
}
