/* Stand-in for the vendor platform's access control entry smart object interface (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

public interface AccessControlEntryInterface extends MetadataInterface {
	/** The identities (IdentityInterface) the entry is for. */
	List getIdentities() throws ServiceException, RemoteException;
}
