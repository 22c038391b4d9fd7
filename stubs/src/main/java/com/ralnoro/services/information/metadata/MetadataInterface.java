/* Stand-in for the vendor platform's smart object interface: a metadata object of a repository as the information service hands it out (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.util.UsageVersion;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;

public interface MetadataInterface extends Remote {
	String getName() throws RemoteException;

	String getDescription() throws RemoteException;

	/** The smart object type, e.g. "Folder" or "InformationMap". */
	String getType() throws RemoteException;

	/** The key of the object on the server: "OMSOBJ:&lt;metadata type&gt;/&lt;id&gt;". */
	String getEntityKey() throws RemoteException;

	/** The object's id in its repository, e.g. "A5000001.B1000001". */
	String getReposId() throws RemoteException;

	/** The metadata object behind this smart object. */
	Root getRepositoryEntity() throws RemoteException;

	RepositoryInterface getRepository() throws RemoteException;

	/** The name of the object's repository, or null when it is not connected to one. */
	String getRepositoryName() throws RemoteException;

	void setRepository(RepositoryInterface repository) throws RemoteException;

	/** Where the object is in the folders, or null when it is in no folder. */
	PathUrl getPathUrl() throws ServiceException, RemoteException;

	/** The folder holding the object, or null. */
	FolderInterface getParent() throws ServiceException, RemoteException;

	/** The folders (FolderInterface) holding the object. */
	List getParents() throws ServiceException, RemoteException;

	/** When the object was last written. */
	Date getModifyDate() throws RemoteException;

	/** The keywords (String) of the object. */
	List getKeywords() throws RemoteException;

	void setKeywords(List keywords) throws RemoteException;

	UsageVersion getUsageVersion() throws RemoteException;

	/** Whether this software can work with the object's usage version. */
	boolean isCompatible() throws RemoteException;

	/** Whether this software can read the object: its usage version's major number is not newer. */
	boolean isReadCompatible() throws RemoteException;

	/** Whether the connected user has the permission (e.g. "Read", "WriteMetadata") on the object. */
	boolean isAuthorized(String permission) throws ServiceException, RemoteException;

	/**
	 * The identity's explicit permission on the object: TRUE granted, FALSE denied, null not set
	 * on the object.
	 */
	Boolean getPermission(IdentityInterface identity, String permission) throws ServiceException, RemoteException;

	/** Grants (TRUE), denies (FALSE) or unsets (null) the identity's permission; written by update. */
	void setPermission(IdentityInterface identity, String permission, Boolean grant) throws ServiceException, RemoteException;

	/** The access control entries (AccessControlEntryInterface) of the object. */
	List getAccessControls() throws ServiceException, RemoteException;

	/** The prompts (smart objects) associated with the object. */
	List getPrompts() throws ServiceException, RemoteException;

	/** Associates the given prompts (smart objects) with the object, in place of the earlier ones. */
	void setPrompts(List prompts) throws ServiceException, RemoteException;

	/** Writes the object and its changes to the repository. */
	void update() throws ServiceException, RemoteException;

	/** Removes the object from the repository. */
	void delete() throws ServiceException, RemoteException;

	/** A copy of the object under the name in the folder. */
	MetadataInterface copyTo(FolderInterface folder, String name) throws ServiceException, RemoteException;

	boolean isDeleted() throws RemoteException;

	boolean isDestroyed() throws RemoteException;

	/** Whether the object is still in its repository. */
	boolean isObjectAlive() throws RemoteException;
}
