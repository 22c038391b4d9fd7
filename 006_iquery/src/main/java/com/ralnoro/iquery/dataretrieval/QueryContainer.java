package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iquery.execution.OverrideConnectionInterface;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideMLSLookupsInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.physical.MLSLookup;
import com.ralnoro.services.connection.ConnectionInterface;

import java.util.Locale;
import java.util.Map;

/**
 * Holds one query on its way through retrieval: the business query, the retrieval policy, the
 * settings of the connector (locale, stored process names, MLS lookups, connection, workspace),
 * the strategy selected for it and the result set the strategy returned.
 */
public class QueryContainer
    implements OverrideLocaleInterface, OverrideMLSLookupsInterface, OverrideStpNamesInterface, OverrideConnectionInterface
{
    private final RetrievalPolicy _retrievalPolicy;
    private BusinessQuery _businessQuery;
    private StrategyInterface _strategy;
    private ResultSetInterface _resultSet;
    private Locale _computationalLocale;
    private StpNames _stpNames;
    private Map<String, MLSLookup> _mlsLookups;
    private ConnectionInterface _connection;
    private IWorkspace _workspace;

    public QueryContainer(RetrievalPolicy retrievalPolicy) {
        _retrievalPolicy = retrievalPolicy;
    }

    public RetrievalPolicy getRetrievalPolicy() {
        return _retrievalPolicy;
    }

    public BusinessQuery getBusinessQuery() {
        return _businessQuery;
    }

    public void setBusinessQuery(BusinessQuery businessQuery) {
        _businessQuery = businessQuery;
    }

    public StrategyInterface getStrategy() {
        return _strategy;
    }

    public void setStrategy(StrategyInterface strategy) {
        _strategy = strategy;
    }

    public ResultSetInterface getResultSet() {
        return _resultSet;
    }

    public void setResultSet(ResultSetInterface resultSet) {
        _resultSet = resultSet;
    }

    @Override
    public Locale getComputationalLocale() {
        return _computationalLocale;
    }

    @Override
    public void setComputationalLocale(Locale overrideComputationalLocale) {
        _computationalLocale = overrideComputationalLocale;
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
    public Map<String, MLSLookup> getMLSLookups() {
        return _mlsLookups;
    }

    @Override
    public void setMLSLookups(Map<String, MLSLookup> mlsLookupsByColumnName) {
        _mlsLookups = mlsLookupsByColumnName;
    }

    @Override
    public ConnectionInterface getConnection() {
        return _connection;
    }

    @Override
    public void setConnection(ConnectionInterface connection) {
        _connection = connection;
    }

    @Override
    public IWorkspace getWorkspace() {
        return _workspace;
    }

    @Override
    public void setWorkspace(IWorkspace workspace) {
        _workspace = workspace;
    }

    /**
     * Lets go of the strategy. The result set stays open: it belongs to the caller, who closes
     * it; the connection and workspace belong to the connector that handed them in.
     */
    public void close() {
        _strategy = null;
    }
}
