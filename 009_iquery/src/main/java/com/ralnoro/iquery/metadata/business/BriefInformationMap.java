package com.ralnoro.iquery.metadata.business;

import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.rmi.RemoteException;

/**
 * Provides access to the "briefing map" of business model object 
 *
 */
public interface BriefInformationMap
    extends MetadataInterface
{
    /**
     * @return The structure of the data referenced by the business model objects
     * 
     * @exception ServiceException thrown if authentication or authorization is required, but has failed for some resason.
     * @exception RemoteException thrown if some other remote invocation error occurs.
     */
    public StructureOfData getStructure() throws ServiceException, RemoteException;

    FolderInterface getOwningFolder() throws ServiceException,
	RemoteException;

    String getRepositoryName();
}
