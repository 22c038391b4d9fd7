package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideMLSLookupsInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.execution2.ResultSetUpdateInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.impl.ExtraLoggingContexts;
import com.ralnoro.iquery.metadata.physical.MLSLookup;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.util.DataSelectionUtilities;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.util.LocalizableString;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handler that executes a given {@linkplain BusinessQuery} in order
 * to retrieve a {@linkplain ResultSetInterface result set}.
 * <p>
 * The SimpleQueryConnector delegates generation of the physical query
 * to a {@linkplain StrategyInterface strategy}.
 * To select the appropriate strategy (for a given business query)
 * the SimpleQueryConnector relies on the {@linkplain StrategySelector}.
 * <strong>Note:</strong> The SimpleQueryConnector can handle queries of mixed types
 * in a single processing operation, this is supported by the {@linkplain #retrieveQueryResultMap(java.util.List, RetrievalPolicy)}
 * method, whereby the strategy to use is selected for each individual query.
 * <p>
 * Once the strategy has been selected the QueryExecutor coordinates the
 * execution of the query and the retrieval of the result set.
 * The returned {@linkplain ResultSetInterface result set} represents the data
 * returned from executing the query.
 * <p>
 * For example, the following code retrieves
 * data based on the specified business query.
 * <pre>
 *    BusinessQuery businessQuery; // to be retrieved from somewhere
 *    SimpleQueryConnector connector = new SimpleQueryConnector();
 *    ResultSetInterface resultSet = connector.retrieveQueryResult(businessQuery);
 * </pre>
 * See also
 * <ul>
 *    <li>{@linkplain #retrieveQueryResult(BusinessQuery)}
 *    <li>{@linkplain #retrieveQueryResultMap(java.util.List)}
 *    <li>{@linkplain #retrieveQueryResultMap(java.util.List, RetrievalPolicy)}
 *    <li>{@linkplain #getPhysicalQuery(BusinessQuery)}
 *    <li>{@linkplain #getResultSetStructure(BusinessQuery)}
 * </ul>
 */
@SASScope("ALL")
@SubjectToChange
public class SimpleQueryConnector 
    implements OverrideLocaleInterface, OverrideMLSLookupsInterface, OverrideStpNamesInterface
{

    /**
     * Strategy selector used to return the appropriate {@link StrategyInterface strategy} for a
     * given {@link BusinessQuery}.
     * @uml.associationEnd multiplicity="(1 1)"
     */
    StrategySelector _strategySelector = new StrategySelector();
    
    /**
     * Query executor which orchestrates the execution of the query.
     * @uml.associationEnd multiplicity="(1 1)"
     */
    QueryExecutor _queryExecutor = new QueryExecutor();
    
    /**
     * Retrieval policy which stores policy parameters that govern the retrieval of the result set.
     * @uml.associationEnd multiplicity="(1 1)"
     */
    RetrievalPolicy _retrievalPolicy = new RetrievalPolicy();

    /**
     * A null value means no computational locale override; each new query container receives
     * whatever is set here at the time it is created.
     */
    Locale _computationLocale = null;
    private StpNames _stpNames = null;

    /**
     * Only visible through getMLSLookups while _mlsEnabled is true. A non-null empty map tells
     * newQueryContainer to build the lookups from the business query.
     */
    private Map<String, MLSLookup> _mlsLookups = null;
    private boolean _mlsEnabled = false;
    
    private static final Logger _logger = LogManager.getLogger(SimpleQueryConnector.class);
    private static final Logger _perfGELogger = 
        LogManager.getLogger("com.ralnoro.iquery.perf.GenExecution");
    
    
    //these values are passed on to the strategies through the query container
    private ConnectionInterface _connection = null;
    /**
     * Like _connection, copied into every query container, so changes apply only to containers
     * created afterwards.
     */
    private IWorkspace _workspace = null;    


    @SASScope
    public SimpleQueryConnector() {}

    public RetrievalPolicy getRetrievalPolicy() {
        return _retrievalPolicy;
    }

    /**
     * Not checked for null; the policy is read again by each call that uses the current policy.
     */
    public void setRetrievalPolicy(RetrievalPolicy policy) {
        this._retrievalPolicy = policy;
    }

    
    
    /**
     * Retrieves data for the {@link BusinessQuery business queries}, using the specified
     * retrieval policy.
     * Each {@linkplain BusinessQuery} is distinctly processed (by a strategy);
     * the {@link ResultSetInterface result set} is uniquely assigned/keyed to the
     * {@link BusinessQuery#getID ID} of the {@link BusinessQuery business query}.
     * @param queries list of business queries to process; each must have a unique, non-null ID.
     * @param retrievalPolicy the retrieval policy to use.
     * @return a non-null map of the {@linkplain BusinessQuery#getID() business query ID} assigned to the
     * single result set.
     * @throws DataRetrievalException an error was encountered while attempting to build or execute the query.
     */
    @Nonnull
    public Map<String,ResultSetInterface> retrieveQueryResultMap(List<? extends BusinessQuery> queries, 
        RetrievalPolicy retrievalPolicy) throws DataRetrievalException
    {
        // The null list and null or mistyped elements are rejected before any ID is read, so the
        // loop below can call getID safely.
        Preconditions.ensureNonNull(queries, _logger);
        Preconditions.ensureNonNullTypedElements(queries, BusinessQuery.class, _logger);
        
        
        // Every ID is validated before any query runs, so a null or repeated ID fails the call
        // without executing anything. Set.add returns false for a repeat, which rejects IDs such
        // as "q1","q2","q1".
        Set<String> uniqueIdSet = new HashSet<String>();
        for(BusinessQuery bq : queries) {
            if(bq.getID() == null) {
                throw new DataRetrievalException(IQDataServicesResourceBundle.getMessageFormatter(
                    "QueryConnector.validateInputList.NoID.txt")); //$NON-NLS-1$
            }
            if(!uniqueIdSet.add(bq.getID())) {
                throw new DataRetrievalException(IQDataServicesResourceBundle.getMessageFormatter(
                    "QueryConnector.validateInputList.NotUniqieID.txt")); //$NON-NLS-1$
            }
        }
        
        //use a LinkedHashMap so it retains the order the queries were executed in
        Map<String, ResultSetInterface> returnMap = new LinkedHashMap<String, ResultSetInterface>();
        // Queries run one at a time in list order. If one fails, the map is never returned, so
        // results of earlier queries in the same call are lost to the caller.
        try {
            for (BusinessQuery iqi : queries) {
    
                ResultSetInterface rs = generateAndExecuteQuery(iqi, retrievalPolicy);
                    
                returnMap.put(iqi.getID(), rs);
            }  
        } catch (DataRetrievalException e) {
            // Caught before the broader handler so it propagates unchanged rather than being
            // wrapped in the generic retrieval message.
            throw e;
        } catch (IQueryServicesException e) {
            _logger.debug("An exception occurred while attempting to access data.  " + //$NON-NLS-1$
                "The following exception was thrown: ", e); //$NON-NLS-1$
            DataRetrievalException e2 = new DataRetrievalException(
                IQDataServicesResourceBundle.getMessageFormatter(
                    "QueryConnector.retrieveQueryResultMap.ProcessIQI.txt"), e); //$NON-NLS-1$
            e2.initCause(e);
            throw e2;
        }

        return returnMap;
    }

    
    /**
     * Timing is taken only when the performance logger is at debug level; otherwise start stays 0
     * and no clock is read. The ID is logged only for DataSelection instances and shows "unknown"
     * for other query types.
     */
    private ResultSetInterface generateAndExecuteQuery(BusinessQuery bq, RetrievalPolicy retrievalPolicy)
        throws DataRetrievalException, ExecutionException 
    {
        long start = 0L;
        if(_perfGELogger.isDebugEnabled()) {
            ExtraLoggingContexts.debugLogGenerationExecutionPerformance(
                "> Generating and Executing query (" + bq.getClass().getSimpleName() + ") w/ ID=" + ((bq instanceof DataSelection) ? ((DataSelection) bq).getID() : "unknown"));
            start = System.currentTimeMillis();
        }
        ResultSetInterface rs = processIQI(bq, retrievalPolicy);
        if(_perfGELogger.isDebugEnabled()) {
            long end = System.currentTimeMillis();
            ExtraLoggingContexts.debugLogGenerationExecutionPerformance(
                "< done gen/executing (" + (end-start) + "ms)");
        }
        return rs;
    }

        
    /**
     * Constructs a query based on the specified {@linkplain BusinessQuery business query}
     * and uses it to retrieve <code>data</code> from the target data store,
     * using the current {@linkplain #getRetrievalPolicy() retrieval policy}.
     *
     * @param query the {@linkplain BusinessQuery business query }
     * to generate the physical query that will be executed to retrieve the query result
     * @return The result set.
     * @throws DataRetrievalException The query/data could not be retrieved.
     */
    @Nonnull
    public ResultSetInterface retrieveQueryResult(@Nonnull BusinessQuery query) throws DataRetrievalException {
        try {
            RetrievalPolicy rp = getRetrievalPolicy();
            return generateAndExecuteQuery(query, rp);            
        } catch (IQueryServicesException e) {
            _logger.debug("An exception occurred while attempting to access data.  " + //$NON-NLS-1$
                "The following exception was thrown: ", e); //$NON-NLS-1$
            DataRetrievalException e2 = new DataRetrievalException(
                IQDataServicesResourceBundle.getMessageFormatter(
                    "QueryConnector.retrieveQueryResultMap.ProcessIQI.txt"), e); //$NON-NLS-1$
            e2.initCause(e);
            throw e2;
        } 
    }
    


    /**
     * Retrieves data for the given business queries, returning the distinct
     * result set for each business query, using the current
     * {@linkplain #getRetrievalPolicy() retrieval policy}.
     * @param queries the list of business queries to process; they are
     * processed in list order and must have unique IDs.
     * @return a non-<code>null</code> map of the query IDs to the result sets.
     * @throws DataRetrievalException an error was encountered while attempting
     * to build or execute the query.
     * @see #retrieveQueryResultMap(List, RetrievalPolicy)
     */
    @Nonnull
    public Map<String,ResultSetInterface> retrieveQueryResultMap(
            List<? extends BusinessQuery> queries) 
        throws DataRetrievalException 
    {
        RetrievalPolicy rp = getRetrievalPolicy();
        return retrieveQueryResultMap(queries, rp);
    }




    /**
     * Generates and executes the specified {@link BusinessQuery business query}
     * and returns its result set.
     *
     * @param iqi the business query to use to generate the query
     * @param retrievalPolicy the retrieval policy to use
     * @return the result set.
     * @throws DataRetrievalException the business query could not be properly retrieved.
     */
    @SASScope
    protected ResultSetInterface processIQI(BusinessQuery iqi,
        RetrievalPolicy retrievalPolicy)
            throws DataRetrievalException, ExecutionException 
    {
        // Created outside the try block: if building the container fails, there is nothing to
        // close.
        QueryContainer queryContainer = newQueryContainer(iqi, retrievalPolicy);
        
        try {
        
        
            // A strategy is selected per query, which lets one retrieveQueryResultMap call mix
            // query types.
            StrategyInterface strategy = _strategySelector.getStrategy(queryContainer);
            queryContainer.setStrategy(strategy);
        
            _queryExecutor.execute(queryContainer);
            ResultSetInterface rsi = queryContainer.getResultSet();
            // Labels, descriptions, locale and stored-process names are attached only when the
            // result set accepts updates; any other result set is returned exactly as the executor
            // produced it.
            if (rsi instanceof ResultSetUpdateInterface) {
                ResultSetUpdateInterface updateResultSet = (ResultSetUpdateInterface)rsi;

                //assign result meta data (label,description) using the effective result items
                List<DataItem> resultItems = iqi.getEffectiveResultItems();
                // Metadata is keyed by each item's result-set ID, so an item whose ID does not
                // appear in the result set only affects that key.
                for(DataItem item : resultItems) {
                    String rsid = item.getResultSetID();
                    LocalizableString labels = item.getLabels();
                    LocalizableString descs = item.getDescriptions();
                    updateResultSet.setLabels(rsid, labels);
                    updateResultSet.setDescriptions(rsid, descs);
                }
            
                //add in the compute locale 
                Locale effectiveComputationLocale = GenerationUtil.getEffectiveComputationalLocale(iqi, this);
                updateResultSet.setComputationalLocale(effectiveComputationLocale);
                //add in the stp names
                StpNames stpNames = queryContainer.getStpNames();
                updateResultSet.setStpNames(stpNames);
            }             
            return rsi;
        } finally {
            // The container is closed on every exit path, including failures in strategy selection
            // or execution.
            queryContainer.close();
        }
    }

    /**
     * Creates a query container for the business query, filled with this connector's
     * settings.
     */
    protected QueryContainer newQueryContainer(BusinessQuery businessQuery, 
        RetrievalPolicy retrievalPolicy) 
        throws DataRetrievalException
    {
        // Every container receives a snapshot of the connector's current settings. Changing the
        // connector later does not touch containers that already exist.
        QueryContainer queryContainer = new QueryContainer(retrievalPolicy);
        queryContainer.setBusinessQuery(businessQuery);
        queryContainer.setComputationalLocale(getComputationalLocale());
        queryContainer.setStpNames(getStpNames());
        
        //an empty lookup map is built up from the business query
        Map<String, MLSLookup> mlsLookups = getMLSLookups();    
        // There are three cases. A null map (MLS disabled) is passed through as null. An empty map
        // triggers building the lookups from the business query. A non-empty map, as set through
        // setMLSLookups, is used as given.
        if (mlsLookups != null && mlsLookups.size() == 0) {
            try {
                mlsLookups = DataSelectionUtilities.buildMLSLookups(mlsLookups, businessQuery);
            } catch (MetadataException e) {
                // Metadata failures while building the lookups surface as DataRetrievalException,
                // which is the only checked exception this method declares.
                throw new DataRetrievalException(e);
            }
        }
        queryContainer.setMLSLookups(mlsLookups);
        queryContainer.setConnection(getConnection());
        queryContainer.setWorkspace(getWorkspace());     
        return queryContainer;
    }

    /**
     * @param businessQuery
     * @return the physical query
     * @throws IntelligentQueryException
     */
    public String getPhysicalQuery(BusinessQuery businessQuery) 
        throws IntelligentQueryException 
    {
        // Uses the same container setup as execution, so strategy selection sees the same locale,
        // MLS lookups, connection and workspace. No query is executed here.
        QueryContainer queryContainer = newQueryContainer(businessQuery, getRetrievalPolicy());
        try {
            StrategyInterface strategy = _strategySelector.getStrategy(queryContainer);
            queryContainer.setStrategy(strategy);
        
            //the selected strategy produces the physical query
            StrategyInterface strategy2 = queryContainer.getStrategy();
            String physicalQuery = strategy2.getPhysicalQuery(businessQuery);
            return physicalQuery;
        } finally {
            queryContainer.close();            
        }
    }
    
    public String getResultSetStructure(BusinessQuery businessQuery) 
        throws IntelligentQueryException 
    {
        QueryContainer queryContainer = newQueryContainer(businessQuery, getRetrievalPolicy());
        try {
        StrategyInterface strategy = _strategySelector.getStrategy(queryContainer);
        queryContainer.setStrategy(strategy);
        
        // The policy is fetched again rather than taken from the container. A policy changed
        // between these two calls would therefore differ from the one the container was built
        // with.
        return strategy.getResultSetStructure(businessQuery, getRetrievalPolicy());
        } finally {
            queryContainer.close();
        }
    }
    

    @Override
    public Locale getComputationalLocale() {
        return _computationLocale;
    }

    @Override
    public void setComputationalLocale(Locale overrideComputationalLocale) {
        this._computationLocale = overrideComputationalLocale;
    }

    @Override
    public StpNames getStpNames() {
        return _stpNames;
    }

    @Override
    public void setStpNames(StpNames stpNames) {
        _stpNames = stpNames;
    }
    

    @Override
    public Map<String,MLSLookup> getMLSLookups() {
        // Returns null while multiple language support is disabled, even if a map was stored
        // through setMLSLookups.
        if (_mlsEnabled) return _mlsLookups;
        else return null;
    }

    @Override
    public void setMLSLookups(Map<String,MLSLookup> mlsLookupsByColumnName) {
        // Stored whether or not MLS is enabled. A later disable discards it.
        _mlsLookups = mlsLookupsByColumnName;
    }
    
    public void setMultipleLanguageSupportEnabled(boolean enabled) {
        // Acts only on a real change of state. Enabling installs an empty map (when none exists)
        // so that lookups get built per query. Disabling drops any map, including one supplied
        // through setMLSLookups.
        if (_mlsEnabled != enabled) {
            _mlsEnabled = enabled;
            if (enabled && _mlsLookups == null) {
                _mlsLookups = new LinkedHashMap<String,MLSLookup>();
            } else if (!enabled && _mlsLookups != null){
                _mlsLookups = null;
            }
        }
    }

    public boolean isMultipleLanguageSupportEnabled() {
        return _mlsEnabled;
    }
    
    

    /**
     * Sets the connection for the SAS strategy to use in
     * {@linkplain #getPhysicalQuery(BusinessQuery)},
     * {@linkplain #getResultSetStructure(BusinessQuery)} methods.
     * @param connection the connection to use, use <code>null</code> to remove the value.
     */
    @SASScope("sas")
    public void setConnection(ConnectionInterface connection) {
        _connection = connection;
    }

    /**
     * Gets the connection for the SAS strategy to use in
     * {@linkplain #getPhysicalQuery(BusinessQuery)},
     * {@linkplain #getResultSetStructure(BusinessQuery)} methods
     */
    @SASScope("sas")
    public ConnectionInterface getConnection() {
        return _connection;
    }
    

    /**
     * Sets the connected workspace for the SAS strategy to use in
     * {@linkplain #getPhysicalQuery(BusinessQuery)},
     * {@linkplain #getResultSetStructure(BusinessQuery)} methods.
     * @param workspace the workspace to use, use <code>null</code> to remove the value.
     */
    @SASScope("sas")
    public void setWorkspace(IWorkspace workspace) {
        _workspace = workspace;
    }

    /**
     * Gets the workspace for the SAS strategy to use in
     * {@linkplain #getPhysicalQuery(BusinessQuery)},
     * {@linkplain #getResultSetStructure(BusinessQuery)} methods
     */
    @SASScope("sas")
    public IWorkspace getWorkspace() {
        return _workspace;
    }
  

}
