/*
 * Runs the container's strategy on its business query and retrieval policy, and stores the
 * returned result set back in the container.
 */
package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;

/**
 * Runs the query of a container through the strategy selected for it and puts the result set
 * into the container.
 */
public class QueryExecutor {

    public void execute(QueryContainer queryContainer) throws DataRetrievalException {
        StrategyInterface strategy = queryContainer.getStrategy();
        // The container must already hold a strategy set with setStrategy, such as one from
        // StrategySelector.
        if (strategy == null) {
            throw new DataRetrievalException(IQDataServicesResourceBundle.getMessageFormatter(
                "QueryExecutor.execute.NoStrategy.txt"));
        }
        ResultSetInterface rs;
        try {
            rs = strategy.retrieveResultSet(queryContainer.getBusinessQuery(),
                queryContainer.getRetrievalPolicy());
        } catch (DataRetrievalException e) {
            // A DataRetrievalException is also an IntelligentQueryException, so rethrowing it here
            // keeps it from being wrapped below.
            throw e;
        } catch (IntelligentQueryException e) {
            throw new DataRetrievalException(e);
        }
        // Reached only on success, so a failure leaves the container's earlier result set in
        // place.
        queryContainer.setResultSet(rs);
    }
}
