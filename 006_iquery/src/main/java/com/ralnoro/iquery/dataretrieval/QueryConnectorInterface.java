package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.QueryConnectionInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.List;
import java.util.Map;

/**
 * A query connection that keeps its result sets and connections, and closes them on request.
 * {@link com.ralnoro.iquery.dataservices.IQDataServices#newQueryConnector} makes one.
 */
public interface QueryConnectorInterface extends QueryConnectionInterface {

    Map<String, ResultSetInterface> retrieveQueryResultMap(List<? extends BusinessQuery> queries,
        RetrievalPolicy retrievalPolicy) throws DataRetrievalException;

    /**
     * @param options a combination of the {@link QueryConnector.CloseOptions} bits.
     */
    void closeResources(SessionContextInterface session, int options)
        throws DataRetrievalException, ExecutionException;

    void closeResult(ResultSetInterface resultSet) throws DataRetrievalException;
}
