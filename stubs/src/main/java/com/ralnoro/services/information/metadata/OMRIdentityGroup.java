/* Stand-in for the vendor platform's identity group smart object on an IdentityGroup of the in-memory store (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.Identity;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

public class OMRIdentityGroup extends Metadata implements IdentityGroupInterface {
	private static final long serialVersionUID = 1L;

	public OMRIdentityGroup(Identity group) throws RemoteException {
		super(group);
	}

	public String getGroupType() throws RemoteException {
		String type = getRepositoryEntity().attribute("GroupType");
		return type == null ? "" : type;
	}

	/** The identities in the group's MemberIdentities. */
	public List getMembers() throws ServiceException, RemoteException {
		return processAll(associated("MemberIdentities"));
	}
}
