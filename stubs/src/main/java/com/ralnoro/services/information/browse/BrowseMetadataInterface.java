/* Stand-in for the vendor platform's light-weight (browse) view of a metadata object (see README, "Stand-ins"). */
package com.ralnoro.services.information.browse;

import java.rmi.RemoteException;

public interface BrowseMetadataInterface {
	String getName() throws RemoteException;

	String getDescription() throws RemoteException;

	/** The object's id in its repository. */
	String getReposId() throws RemoteException;

	/** When the object was last written, in milliseconds since 1970 (0 if never). */
	long getModifyDate() throws RemoteException;
}
