/* Stand-in for the vendor platform's folder smart object interface (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.PartialResultsException;

import java.rmi.RemoteException;
import java.util.List;

public interface FolderInterface extends MetadataInterface {
	/** The folder's path below its repository, e.g. "/Shared Data/Maps". */
	String getPath() throws RemoteException;

	/** Puts the object in this folder. */
	void addItem(MetadataInterface item) throws ServiceException, RemoteException;

	/** Takes the object out of this folder. */
	void deleteItem(MetadataInterface item) throws ServiceException, RemoteException;

	/** The item (object or subfolder) of the name and type (or a subtype, e.g. "InformationMap.OLAP"), or null. */
	MetadataInterface getItemByType(String name, String type) throws ServiceException, RemoteException;

	/** The items of the type (or its subtypes). */
	List getItemsByType(String type) throws ServiceException, RemoteException;

	/** The items that are instances of the class. */
	List getItemsByClass(Class type) throws PartialResultsException, ServiceException, RemoteException;

	/** A new subfolder of the name, written to the repository. */
	FolderInterface makeSubfolder(String name) throws ServiceException, RemoteException;
}
