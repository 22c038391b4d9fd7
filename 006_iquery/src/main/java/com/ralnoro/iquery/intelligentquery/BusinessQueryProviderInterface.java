package com.ralnoro.iquery.intelligentquery;

import com.ralnoro.iquery.metadata.business.BusinessQuery;

/**
 * An object (a result set, an OLAP data set) that knows the business query it was made from.
 */
public interface BusinessQueryProviderInterface {

    /**
     * @return the business query, or null if not known.
     */
    BusinessQuery getBusinessQuery();
}
