/*
 * Defines the smart object for warranty projects on top of BaseDocumentSmartObjectStub. It can
 * take an existing Root entity, or a repository, name, database key and folder that reach the base
 * class with PUBLIC_TYPE.
 */
package com.ralnoro.analytics.mfg.warranty.metadata.smartobj;

import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;

import java.rmi.RemoteException;

/**
 * The smart object of a warranty project (public type WarrantyProject).
 */
public class WarrantyProject extends BaseDocumentSmartObjectStub {
	private static final long serialVersionUID = 1L;

	/**
	 * The type the four-argument constructor passes to the base class.
	 */
	public static final String PUBLIC_TYPE = "WarrantyProject";

	public WarrantyProject(Root entity) throws RemoteException {
		super(entity);
	}

	public WarrantyProject(RepositoryInterface repository, String name, String databaseKey, FolderInterface folder)
			throws ServiceException, RemoteException {
		super(repository, PUBLIC_TYPE, name, databaseKey, folder);
	}
}
