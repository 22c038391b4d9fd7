package com.ralnoro.analytics.mfg.warranty.metadata.smartobj;

import com.ralnoro.analytics.mfg.warranty.metadata.BaseDocumentSmartObjectStubInterface;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.Metadata;

import java.rmi.RemoteException;

/**
 * Base of the warranty smart objects: a Document metadata object whose public type is the
 * warranty type (WarrantyProject, ...) and which carries the key of the domain object in the
 * warranty data tables and its shared flag as attributes.
 */
public abstract class BaseDocumentSmartObjectStub extends Metadata implements BaseDocumentSmartObjectStubInterface {
	private static final long serialVersionUID = 1L;

	/** Metadata type of the objects. */
	public static final String METADATA_TYPE = "Document";
	/** Attribute holding the database key. */
	public static final String ATTR_DATABASE_KEY = "DatabaseKey";
	/** Attribute holding the shared flag ("1" or "0"). */
	public static final String ATTR_IS_SHARED = "IsShared";

	/**
	 * An existing object, as the repository's smart object factory makes it.
	 */
	protected BaseDocumentSmartObjectStub(Root entity) throws RemoteException {
		super(entity);
	}

	/**
	 * Creates the object in the repository and puts it in the folder; update() writes it.
	 *
	 * @param repository the repository to create the object in
	 * @param publicType the warranty type of the object
	 * @param name name of the object on the metadata server
	 * @param databaseKey key of the domain object in the warranty data tables
	 * @param folder folder to put the object in, may be null
	 */
	protected BaseDocumentSmartObjectStub(RepositoryInterface repository, String publicType, String name,
			String databaseKey, FolderInterface folder) throws ServiceException, RemoteException {
		super(newEntity(repository, publicType, name));
		setRepository(repository);
		setDatabaseKey(databaseKey);
		if (folder != null) {
			folder.addItem(this);
		}
	}

	private static Root newEntity(RepositoryInterface repository, String publicType, String name)
			throws ServiceException, RemoteException {
		if (repository == null) {
			throw new IllegalArgumentException("null repository");
		}
		Root entity = repository.newMetadata(null, name, METADATA_TYPE).getRepositoryEntity();
		entity.attribute("PublicType", publicType);
		return entity;
	}

	public String getIdentifier() throws RemoteException {
		return getRepositoryEntity().getFQID();
	}

	public void setName(String name) throws RemoteException {
		getRepositoryEntity().setName(name);
	}

	public void setDescription(String description) throws RemoteException {
		getRepositoryEntity().setDesc(description);
	}

	public String getDatabaseKey() {
		try {
			return getRepositoryEntity().attribute(ATTR_DATABASE_KEY);
		} catch (RemoteException e) {
			throw new IllegalStateException("Cannot read the database key of " + this, e);
		}
	}

	public void setDatabaseKey(String databaseKey) {
		try {
			getRepositoryEntity().attribute(ATTR_DATABASE_KEY, databaseKey);
		} catch (RemoteException e) {
			throw new IllegalStateException("Cannot set the database key of " + this, e);
		}
	}

	public boolean getIsShared() {
		try {
			return "1".equals(getRepositoryEntity().attribute(ATTR_IS_SHARED));
		} catch (RemoteException e) {
			throw new IllegalStateException("Cannot read the shared flag of " + this, e);
		}
	}

	public boolean setIsShared(boolean isShared) {
		boolean changed = isShared != getIsShared();
		if (changed) {
			try {
				getRepositoryEntity().attribute(ATTR_IS_SHARED, isShared ? "1" : "0");
			} catch (RemoteException e) {
				throw new IllegalStateException("Cannot set the shared flag of " + this, e);
			}
		}
		return changed;
	}
}
