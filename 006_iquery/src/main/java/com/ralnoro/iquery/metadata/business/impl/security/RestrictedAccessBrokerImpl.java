package com.ralnoro.iquery.metadata.business.impl.security;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface;
import com.ralnoro.services.session.SessionContextInterface;

/**
 * Broker used when the type lookup threw. Every column and table is reported inaccessible, and
 * the row filter "1 eq 2" is never true, so generated queries return no rows.
 * <p>
 * (Formerly nested in DataSecurityFactory; BrokerTypes.ERROR_LOADING_BROKER_INFO makes it.)
 */
final class RestrictedAccessBrokerImpl extends AbstractSecurityImpl
        implements DataSecurityInterface {

    public RestrictedAccessBrokerImpl(SessionContextInterface session)
            throws MetadataException {
        super(session);
    }

    // Regular relational check
    @Override
    protected boolean isDataAccessible(QualifiedColumn qualifiedColumn) throws MetadataException {
        // not accessible, ever
        return false;
    }

    // Regular relational check
    @Override
    protected boolean isDataAccessible(DataSourceTable dataSourceTable) throws MetadataException {
        // not accessible, ever
        return false;
    }

    // Regular relational code-gen check
    @Override
    protected String getDataFilter(DataSourceTable dsTable) throws MetadataException {
        // nothing is accessible, ever
        return "1 eq 2";
    }
}
