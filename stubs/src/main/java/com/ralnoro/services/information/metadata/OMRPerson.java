/* Stand-in for the vendor platform's person smart object on a Person of the in-memory store (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.Identity;

import java.rmi.RemoteException;

public class OMRPerson extends Metadata implements PersonInterface {
	private static final long serialVersionUID = 1L;

	public OMRPerson(Identity person) throws RemoteException {
		super(person);
	}
}
