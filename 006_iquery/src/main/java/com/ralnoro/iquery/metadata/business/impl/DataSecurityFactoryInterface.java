package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.services.session.SessionContextInterface;

/**
 * Makes (or finds) the data security broker of a session.
 */
public interface DataSecurityFactoryInterface {

    DataSecurityInterface newBroker(SessionContextInterface session) throws MetadataException;
}
