package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.generation2.ExecutionInstructions;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.util.ChainedException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This implementation of the QueryConnector provides a local data connector for
 * retrieving data result sets from business queries.
 */

public class SimpleQueryConnector {

    StrategySelector _strategySelector = new StrategySelector();

    QueryExecutor _queryExecutor = new QueryExecutor();

    RetrievalPolicy _retrievalPolicy = new RetrievalPolicy();

    public SimpleQueryConnector() {
        super();
    }

    /**
     * Retrieves the request policy configured for this QueryConnector instance.
     * 
     * @return a RetrievalPolicy instance.
     */

    public RetrievalPolicy getRetrievalPolicy() {
        return _retrievalPolicy;
    }

    /**
     * Sets the request policy to use with processed requests.
     * 
     * @param policy
     *            a RetrievalPolicy instance.
     */

    public void setRetrievalPolicy(RetrievalPolicy policy) {
        _retrievalPolicy = policy;
    }

    /**
     * Retrieves query results for a group of related queries. Results are
     * returned as {@link com.ralnoro.iquery.execution2.ResultSetInterface}s
     * where the key is the ID of the query and the value is the
     * {@link ResultSetInterface}. The queries are executed using the given
     * policy.
     * <p>
     * <b>Note</b> A ResultSet is the output of an intelligent query and can
     * retrieve data from a Data Source.
     * 
     * @param requests -
     *            a list of BusinessQuerys which are to be processed by the
     *            intelligent query system
     * @param input the
     *            {@link RetrievalPolicy} to use for execution
     * @return a map of result sets where the key is the associated
     *         QueryRequest's ID
     * @throws DataRetrievalException -
     *             thrown if a query workflow exception occurs
     */

    public Map retrieveQueryResultMap(List requests, RetrievalPolicy input)
            throws DataRetrievalException {
        // The whole list is validated before any query runs, so a bad element or a duplicate ID
        // stops the call before anything executes.
        validateInputList(requests);
        Map results = new HashMap();

        Iterator iter = requests.iterator();

        try {
            while (iter.hasNext()) {
                BusinessQuery request = (BusinessQuery) iter.next();
                ResultSetInterface resultSet = processIQI(request, input);
                results.put(request.getID(), resultSet);
            }
        } catch (DataRetrievalException de) {
            // This cast assumes every DataRetrievalException is a ChainedException. The root
            // cause's message is passed into the localized message.
            ChainedException ce = (ChainedException) de;
            String rootMsg = ce.getRootException().getLocalizedMessage();
            Logger
                    .error(
                            "An exception occurred while attempting to access data.  The following exception was thrown: ",
                            this, de);
            String[] args = new String[] { rootMsg };
            DataRetrievalException e = new DataRetrievalException(de,
                    IQDataServicesResourceBundle
                            .getMessageString(
                                    "QueryConnector.retrieveQueryResultMap.ProcessIQI.fmt.txt",
                                    args));
            throw e;
        }

        return results;
    }

    /**
     * Retrieves query results for a group of related queries. Results are
     * returned as {@link com.ralnoro.iquery.execution2.ResultSetInterface}s
     * where the key is the ID of the query and the value is the
     * {@link ResultSetInterface}. The queries are executed using the policy
     * set with setRetrievalPolicy(RetrievalPolicy).
     * 
     * @param requests
     *            a list of BusinessQuerys to be executed
     * @return a map of results where the key is the associated QueryRequest's
     *         ID and the value is the result set
     * @throws DataRetrievalException
     *             thrown if a query workflow exception occurs
     */

    public Map retrieveQueryResultMap(List requests)
            throws DataRetrievalException {
        // Uses the policy held by this instance at call time.
        return retrieveQueryResultMap(requests, getRetrievalPolicy());
    }

    /**
     * Selects a strategy for the query, executes it and returns its result
     * set.
     * <p>
     * <b>Note</b> A ResultSet is the output of an intelligent query and can
     * retrieve data from a Data Source.
     * 
     * @param iqi
     *            the query to process
     * @param policy
     *            the {@link RetrievalPolicy} to use for execution
     * @return a result set
     */

    protected ResultSetInterface processIQI(BusinessQuery iqi,
            RetrievalPolicy policy) throws DataRetrievalException {
        // A fresh container is used for every query. The query is set before selection and
        // execution, because both receive only the container.
        QueryContainer container = new QueryContainer(policy);
        container.setBusinessQuery(iqi);
        _strategySelector.selectStrategy(container);
        _queryExecutor.execute(container);

        return container.getResultSet();
    }

    private void validateInputList(List requests) throws DataRetrievalException {
        if (requests == null)
            throw new DataRetrievalException(
                    IQDataServicesResourceBundle
                            .getStringResource("QueryConnector.validateInputList.NoInput.txt"));

        Set ids = new HashSet();

        Iterator iter = requests.iterator();

        while (iter.hasNext()) {
            Object object = iter.next();
            BusinessQuery query;

            // A null element fails this check and is reported as a wrong type.
            if (object instanceof BusinessQuery)
                query = (BusinessQuery) object;
            else {
                String errorMsg = "The input list contained objects which were not of type BusinessQuery";
                Logger.error(errorMsg + " - found object = " + object, this);
                throw new DataRetrievalException(errorMsg);
            }

            if (query.getID() == null)
                throw new DataRetrievalException(
                        IQDataServicesResourceBundle
                                .getStringResource("QueryConnector.validateInputList.NoID.txt"));

            // IDs must be non-null and unique by equals/hashCode, because they become the keys of
            // the result map.
            if (!ids.add(query.getID()))
                throw new DataRetrievalException(
                        IQDataServicesResourceBundle
                                .getStringResource("QueryConnector.validateInputList.NotUniqieID.txt"));
        }
    }

    /**
     * Returns the physical query that the strategy selected with the internal
     * {@link RetrievalPolicy} uses for the given query.
     * <p>
     * If this method is called prior to
     * {@link #retrieveQueryResultMap(List, RetrievalPolicy)} divergent results
     * may occur.
     * 
     * @param iqi
     *            business query to use for processing
     * @return the physical query configured from execution
     * @throws IntelligentQueryException -
     *             thrown if a physical query cannot be formulated
     */

    public String getPhysicalQuery(BusinessQuery iqi)
            throws IntelligentQueryException {
        // The instance policy is used here, not the one passed to retrieveQueryResultMap, so the
        // selected strategy can differ.
        QueryContainer container = new QueryContainer(getRetrievalPolicy());
        container.setBusinessQuery(iqi);

        _strategySelector.selectStrategy(container);
        return container.getStrategy().getPhysicalQuery(iqi);
    }

    /**
     * This method is not currently supported and will throw an
     * UnsupportedOperationException.
     * 
     * @param iqi
     *            UNSUPPORTED
     * @return UNSUPPORTED
     * @throws IntelligentQueryException
     *             UNSUPPORTED
     */

    public ExecutionInstructions getInstructions(BusinessQuery iqi)
            throws IntelligentQueryException {

        throw new UnsupportedOperationException(
                IQDataServicesResourceBundle
                        .getStringResource("QueryConnector.getInstructions.UnsupportedOperation.txt"));
    }

    /**
     * For the current input query and configurable request policy, this will
     * return the structure of the result set as a String, as determined by the
     * selected strategy.
     * <p>
     * If this method is called prior to
     * {@link #retrieveQueryResultMap(List, RetrievalPolicy)} divergent results
     * may occur.
     * 
     * @param query
     *            business query to use for processing
     * @return query result structure
     * @throws IntelligentQueryException -
     *             thrown if the result set structure cannot be determined.
     */

    public String getResultSetStructure(BusinessQuery query)
            throws IntelligentQueryException {
        QueryContainer container = new QueryContainer(getRetrievalPolicy());
        container.setBusinessQuery(query);

        _strategySelector.selectStrategy(container);
        // The instance policy is used for both strategy selection and the structure call.
        return container.getStrategy().getResultSetStructure(query, getRetrievalPolicy());
    }
}
