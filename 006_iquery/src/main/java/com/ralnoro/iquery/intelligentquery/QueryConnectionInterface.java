package com.ralnoro.iquery.intelligentquery;

import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;

import java.util.List;
import java.util.Map;

/**
 * A connection that runs business queries and returns their results.
 */
public interface QueryConnectionInterface {

    /**
     * Runs the queries.
     *
     * @param queries the queries to run.
     * @return the result set of each query, keyed by the query's ID.
     * @throws IntelligentQueryException if a query cannot be built or run.
     */
    Map<String, ResultSetInterface> retrieveQueryResultMap(List<? extends BusinessQuery> queries)
            throws IntelligentQueryException;
}
