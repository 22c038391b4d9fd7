/* Stand-in for the ETL model layer's IComplexPersistableObject: a model object that is written to the metadata server (see README, "Stand-ins"). */
package com.ralnoro.etl.models;

import com.ralnoro.etl.models.data.IFolder;
import com.ralnoro.etl.models.impl.OMRAdapter;
import com.ralnoro.metadata.remote.MdException;

import java.rmi.RemoteException;
import java.util.List;

/**
 * A model object with an id, a name, a description, a folder and extended attributes.
 */
public interface IComplexPersistableObject
{
	/** @return the id: the metadata id, or "&lt;repository&gt;.$&lt;n&gt;" until the object is written. */
	String getID();

	void setName(String name);

	void setDescription(String description);

	void setFolder(IFolder folder);

	/** @return the extended attributes (IExtendedAttribute), a live list. */
	List getExtendedAttributesList();

	/** Writes the object (and the objects it holds) to its metadata object of the adapter. */
	void saveToOMR(OMRAdapter omr) throws MdException, RemoteException;
}
