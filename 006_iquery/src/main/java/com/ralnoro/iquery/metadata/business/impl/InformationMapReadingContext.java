package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

/**
 * Same as a regular ReadingContext, but the session is taken from the
 * information map being read.
 */
public class InformationMapReadingContext extends ReadingContext {
    /**
     * Constructor for the reading context without a metadata server.
     * @param map The information map on which the context works.
     */
    InformationMapReadingContext(InformationMapImpl2 map) {
        // No metadata server is passed; only package code can build a context this way.
        super(map, null);
    }

    /**
     * Constructor for the reading context.
     * @param map The information map on which the context works.
     * @param metadataServer The server used for filling metadata objects.
     */
    public InformationMapReadingContext(
        InformationMapImpl2 map,
        MetadataServerInterface metadataServer) {
        super(map, metadataServer);
    }

    /**
     * Gets the session used to retrieve metadata objects.
     * @return the session used to retrieve metadata objects.
     */
    @Override
    public SessionContextInterface getSession() {
        // The session is read from the map on each call, not stored. The cast relies on the model
        // being read being the InformationMapImpl2 given to the constructor.
        return ((InformationMapImpl2) getModelBeingRead()).getSession();
    }

}
