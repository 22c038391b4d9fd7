package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.services.session.SessionContextInterface;

/**
 * The data security broker of a session: whether the user may see the data of an object, and
 * the row filter to apply to a table.
 */
public interface DataSecurityInterface {

    boolean isDataAccessible(SecuredObjectInterface resource) throws MetadataException;

    boolean isDataAccessible(BusinessModelObject resource) throws MetadataException;

    /** @return the filter clause restricting the rows of the object; "" if none. */
    String getDataFilter(SecuredObjectInterface secureFilterableObject) throws MetadataException;

    boolean isHonorTableSecurityEnabled(DataSourceTable dataSourceTable) throws MetadataException;

    SessionContextInterface getSessionContext();

    /** Releases what the broker holds for its session. */
    void destroy() throws MetadataException;
}
