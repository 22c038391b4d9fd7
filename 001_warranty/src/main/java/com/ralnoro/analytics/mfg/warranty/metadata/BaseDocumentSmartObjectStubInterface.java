package com.ralnoro.analytics.mfg.warranty.metadata;

import com.ralnoro.services.information.metadata.MetadataInterface;

import java.rmi.RemoteException;

/**
 * A warranty domain object (project, data selection, analytic report) as stored on the metadata
 * server: a metadata object that also carries the object's key in the warranty data tables and
 * whether it is shared.
 */
public interface BaseDocumentSmartObjectStubInterface extends MetadataInterface {

	/**
	 * The id of the domain object in the warranty data tables.
	 */
	public String getDatabaseKey();

	public void setDatabaseKey(String databaseKey);

	public boolean getIsShared();

	/**
	 * @return true when the flag changed
	 */
	public boolean setIsShared(boolean isShared);

	/**
	 * The id of the object on the metadata server.
	 */
	public String getIdentifier() throws RemoteException;

	/**
	 * Renames the object; written by update.
	 */
	public void setName(String name) throws RemoteException;

	/**
	 * Changes the description; written by update.
	 */
	public void setDescription(String description) throws RemoteException;
}
