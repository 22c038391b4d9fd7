package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideMLSLookupsInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.execution2.TabularResultSet;
import com.ralnoro.iquery.metadata.physical.MLSLookup;
import com.ralnoro.services.connection.ConnectionInterface;

import java.util.Locale;
import java.util.Map;

/**
 * State shared by the instructions of one run: workspace, connection, retrieval policy, temporary
 * table name, stored process log and latest result.
 */
public class ExecutionContext implements OverrideLocaleInterface, OverrideMLSLookupsInterface, OverrideStpNamesInterface {
    ResultSetInterface _result = null;
    IWorkspace _workSpace = null;
    private ConnectionInterface _pfsConnection;
    String _temporaryTableName = null;
    private RetrievalPolicy _retrievalPolicy;
    
    private String _storedProcessLog;

    private Locale _computationalLocale = null;
    private StpNames _stpNames = null;
    private Map<String, MLSLookup> _mlsLookups = null;
    /** The log of the last code submitted. */
    private String _sasLog = null;
    /** All the log of this run: submitted code and messages, appended as they come. */
    private final StringBuilder _runningLog = new StringBuilder();
    
    /**
     * Leaves the retrieval policy null. SASOperations.createTabularResultSet dereferences the
     * policy, so SAS submits need one.
     */
    public ExecutionContext() {
    	
    }
    
    public ExecutionContext(RetrievalPolicy policy) {
    	this.setRetrievalPolicy(policy);
    }
    
    /**
     * @return the result
     */
    public ResultSetInterface getResult() {
        return this._result;
    }
    /**
     * @param result the result to set
     */
    public void setResult(ResultSetInterface result) {
        // The stored process log and the log of the last code submitted are copied onto tabular
        // results only at this moment. Set the logs first.
        this._result = result;
        
        if(_result instanceof TabularResultSet) {
        	((TabularResultSet)_result).setStoredProcessLog(_storedProcessLog);
        	((TabularResultSet)_result).setSASLog(_sasLog);
        }
    }
    /**
     * @return the workSpace
     */
    public IWorkspace getWorkspace() {
        return this._workSpace;
    }
    /**
     * @param workSpace the workSpace to set
     */
    public void setWorkspace(IWorkspace workSpace) {
        this._workSpace = workSpace;
    }
    /**
     * @return the temporaryTableName
     */
    public String getTemporaryTableName() {
        return this._temporaryTableName;
    }
    /**
     * @param temporaryTableName the temporaryTableName to set
     */
    public void setTemporaryTableName(String temporaryTableName) {
        this._temporaryTableName = temporaryTableName;
    }
    /**
     * @return the pfsConnection
     */
    public ConnectionInterface getConnection() {
        return this._pfsConnection;
    }
    /**
     * @param conn the pfsConnection to set
     */
    public void setConnection(ConnectionInterface conn) {
        this._pfsConnection = conn;
    }

    public void setRetrievalPolicy(RetrievalPolicy policy) {
    	this._retrievalPolicy = policy;
    }

    public RetrievalPolicy getRetrievalPolicy() {
    	return this._retrievalPolicy;
    }

	/**
	 * Affects only results set afterwards. A result already stored keeps the earlier log.
	 */
	public void setStoredProcessLog(String storedProcessLog) {
		_storedProcessLog = storedProcessLog;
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

    /**
     * @return the log of the last code submitted in this run.
     */
    public String getSASLog() {
        return _sasLog;
    }

    public void setSASLog(String sasLog) {
        _sasLog = sasLog;
    }

    /**
     * @return everything appended to the running log of this run.
     */
    public String getRunningLog() {
        return _runningLog.toString();
    }

    public void appendRunningLog(String text) {
        _runningLog.append(text);
    }
}
