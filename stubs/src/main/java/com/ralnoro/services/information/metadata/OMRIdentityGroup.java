/* Stand-in for the vendor platform's identity group smart object on an IdentityGroup of the in-memory store (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.Identity;

import java.rmi.RemoteException;

public class OMRIdentityGroup extends Metadata implements IdentityGroupInterface {
	private static final long serialVersionUID = 1L;

	public OMRIdentityGroup(Identity group) throws RemoteException {
		super(group);
	}
}
