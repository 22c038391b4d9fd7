/*
 * Defines the smart object for warranty analytic reports on top of BaseDocumentSmartObjectStub.
 * One constructor hands an existing Root entity to the base class; the other passes the
 * repository, name, database key and folder together with PUBLIC_TYPE.
 */
package com.ralnoro.analytics.mfg.warranty.metadata.smartobj;

import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;

import java.rmi.RemoteException;

/**
 * The smart object of a warranty analytic report (public type WarrantyAnalyticReportDefinition).
 */
public class WarrantyAnalyticReportDefinition extends BaseDocumentSmartObjectStub {
	private static final long serialVersionUID = 1L;

	/**
	 * The type string the creating constructor passes to the base class for every report it makes.
	 */
	public static final String PUBLIC_TYPE = "WarrantyAnalyticReportDefinition";

	public WarrantyAnalyticReportDefinition(Root entity) throws RemoteException {
		super(entity);
	}

	public WarrantyAnalyticReportDefinition(RepositoryInterface repository, String name, String databaseKey, FolderInterface folder)
			throws ServiceException, RemoteException {
		super(repository, PUBLIC_TYPE, name, databaseKey, folder);
	}
}
