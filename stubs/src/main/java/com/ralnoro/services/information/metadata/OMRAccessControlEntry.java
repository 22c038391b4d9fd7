/* Stand-in for the vendor platform's access control entry smart object on an AccessControlEntry of the in-memory store (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.AccessControlEntry;
import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

public class OMRAccessControlEntry extends Metadata implements AccessControlEntryInterface {
	private static final long serialVersionUID = 1L;

	public OMRAccessControlEntry(AccessControlEntry entry) throws RemoteException {
		super(entry);
	}

	public List getIdentities() throws ServiceException, RemoteException {
		return processAll(associated("Identities"));
	}
}
