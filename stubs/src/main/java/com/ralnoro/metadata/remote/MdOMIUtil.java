/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): MdOMIUtil, queries on the repositories. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;
import java.util.List;

public interface MdOMIUtil {
	/** The repository objects of the server (type RepositoryBase). */
	List<CMetadata> getRepositories() throws RemoteException, MdException;

	/**
	 * Reads the object with its associations from the server. The store holds every object whole,
	 * so this only checks that the object is (still) in the repository.
	 */
	void getMetadataAllDepths(CMetadata object, List types, List associations, String template, int flags)
		throws RemoteException, MdException;

	/**
	 * The objects of the type (and its subtypes) in the repository, put in the store. options may
	 * hold an {@code <XMLSELECT Search="@Attr='value' and ..."/>} filter on attributes.
	 */
	List<CMetadata> getMetadataObjectsSubset(MdObjectStore store, String repository, String type, int flags, String options)
		throws RemoteException, MdException;

	/** The folder path of the tree, e.g. "/Shared Data/Maps" (without the leading "/" if not absolute). */
	String getObjectPath(MdObjectStore store, Tree tree, boolean absolute) throws RemoteException, MdException;
}
