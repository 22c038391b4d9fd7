/* Stand-in for the vendor platform's identity group smart object interface (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

public interface IdentityGroupInterface extends IdentityInterface {
	/** The kind of group: empty for a user group, "ROLE" for a role. */
	String getGroupType() throws RemoteException;

	/** The identities (IdentityInterface) in the group. */
	List getMembers() throws ServiceException, RemoteException;
}
