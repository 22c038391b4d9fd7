/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): MdFactory, creates objects and hands out the server utilities. */
package com.ralnoro.metadata.remote;

import com.ralnoro.metadata.Util;

import java.rmi.RemoteException;

public interface MdFactory {
	MdOMIUtil getOMIUtil() throws RemoteException;

	Util getUtil() throws RemoteException;

	/** The connection to the metadata server. */
	MdServerStore getConnection() throws RemoteException;

	/**
	 * With an object id ("A5000001.B2000001"), the existing object of that id and type, put in the
	 * store. With a repository id ("A5000001"), a new object of the type in that repository; it is
	 * written by updateMetadataAll.
	 */
	CMetadata createComplexMetadataObject(MdObjectStore store, String name, String type, String id)
		throws RemoteException, MdException;

	/**
	 * A new object as above; when owner and association are given, the object is added to that
	 * association of the owner.
	 */
	CMetadata createComplexMetadataObject(MdObjectStore store, CMetadata owner, String name, String type, String id,
		String association) throws RemoteException, MdException;
}
