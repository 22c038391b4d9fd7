package com.ralnoro.iquery.builder;

import com.ralnoro.iquery.metadata.business.BusinessQuery;

/**
 * Makes the builders that read and change parts of a query.
 */
public final class IQBuilderFactory {

    private IQBuilderFactory() {
    }

    /**
     * @param query the query.
     * @return a builder of the disabled totals of the query.
     */
    public static DisabledTotalsBuilder newDisabledTotalsBuilder(BusinessQuery query) {
        return new DisabledTotalsBuilder(query);
    }
}
