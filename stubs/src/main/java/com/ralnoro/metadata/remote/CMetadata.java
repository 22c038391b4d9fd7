/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): a metadata object: id, name, type, attributes and associations. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface CMetadata extends MdObjectBase {
	void setName(String name) throws RemoteException;

	/** The metadata type name, e.g. "PhysicalTable". */
	String getCMetadataType() throws RemoteException;

	/** The fully qualified id; in this store it is the id ("A5000001.B2000001"). */
	String getFQID() throws RemoteException;

	/** The id of the repository that holds the object: the part of the id before the dot. */
	String getRepositoryID() throws RemoteException;

	default String getDesc() throws RemoteException {
		return attribute("Desc");
	}

	default void setDesc(String value) throws RemoteException {
		attribute("Desc", value);
	}

	/** Writes this object and the new or changed objects it refers to into the repository. */
	void updateMetadataAll() throws RemoteException, MdException;

	/** Removes the object from the repository and from every association that holds it. */
	void delete() throws RemoteException, MdException;

	/** Stand-in store access: the attribute value, or null when unset. */
	String attribute(String name) throws RemoteException;

	/** Stand-in store access: sets an attribute to the text of the value (null removes it). */
	void attribute(String name, Object value) throws RemoteException;

	/** Stand-in store access: the named association, empty until something is added. */
	AssociationList association(String name) throws RemoteException;
}
