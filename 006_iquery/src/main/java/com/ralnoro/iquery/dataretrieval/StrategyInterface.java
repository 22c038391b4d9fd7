package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;

/**
 * A strategy turns a business query into physical code, runs it and returns its result set.
 * The {@link StrategySelector} picks the strategy of a query.
 */
public interface StrategyInterface {

    ResultSetInterface retrieveResultSet(BusinessQuery businessQuery, RetrievalPolicy retrievalPolicy)
        throws IntelligentQueryException;

    String getPhysicalQuery(BusinessQuery businessQuery) throws IntelligentQueryException;

    String getResultSetStructure(BusinessQuery businessQuery, RetrievalPolicy retrievalPolicy)
        throws IntelligentQueryException;
}
