package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;

/**
 * Binds the external resources of a data selection read from a version 1 document: its repository resources, its stored processes, and the items of the models it is built on, to the objects the metadata server holds now. What
 * it binds is handed back to the reading context.
 */
class DataSelectionExternalResourceResolver extends AbstractExternalResourceResolver {

    DataSelectionExternalResourceResolver(ReadingContext readingContext) {
        super(readingContext);
    }

    /**
     * Binds the repository resources first, since the other resources are found through them.
     */
    void bindExternalResources() throws MetadataException {
        try {
            bindOMAResources();
            bindJFSResources();
            bindToExternalBusinessModelObjects();
        } catch (RemoteException e) {
            throw new MetadataException(e);
        } catch (ServiceException e) {
            throw new MetadataException(e);
        } catch (MdException e) {
            throw new MetadataException(e);
        }
    }
}
