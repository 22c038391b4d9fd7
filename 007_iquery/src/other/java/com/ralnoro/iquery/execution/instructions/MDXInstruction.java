/*
 * Runs a multidimensional query. It asks OLAPDataSetFactory for a data set built from the data
 * selection, logical server, query text, integer context and the context's retrieval policy. It
 * then wraps that data set in a time-stamped MultiDimResultSet and stores it on the shared
 * execution context. getResult reads the result back from that context rather than from a field.
 */
package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.MultiDimResultSet;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.storage.olap.OLAPDataSetInterface;

import java.util.Date;

public class MDXInstruction extends AbstractExecutionInstruction {
	
	private String _queryString = null;
	private LogicalServer _logicalServer = null;
	private DataSelection _dataSelection = null;

	
    /**
     * This _context is an Integer that is passed through to the factory; it is separate from the
     * inherited execution context.
     */
    private Integer _context = null;
    
	private boolean debug = false;
	
	public MDXInstruction(LogicalServer logicalServer, DataSelection dataSelection, String query, Integer context) {
        super();
        _queryString = query;
        _logicalServer = logicalServer;
        _dataSelection = dataSelection;

        
        if(context != null)
            _context = context;
        // Read once at construction, so later changes to the logging level do not affect this
        // instance.
        debug = Logger.isDebugEnabled(this);
    }
	
    public void execute() throws ExecutionException {
    	
        IMDXServer conn = null;
        if (debug) Logger.debug("Executing an MDX query", this);
        ResultSetInterface result = null;
        
        // The factory picks the data set source for the data selection.
        OLAPDataSetFactory factory = OLAPDataSetFactory.getFactory(_dataSelection);
        
        RetrievalPolicy retrievalPolicy = this.getExecutionContext().getRetrievalPolicy();
        OLAPDataSetInterface olapDataSet = factory.getDataSet(_dataSelection, _logicalServer, _queryString, this._context, retrievalPolicy);
        
		////////////////////////////////////////////
		// Create the formatted result set
		////////////////////////////////////////////
        
        result = this.createResultSetInterface(olapDataSet);              
        
        getExecutionContext().setResult(result);
    }
    
    /**
     * Subclasses can override this to wrap the data set differently. The date stamped is when the
     * result is built, which is after the factory has returned the data set.
     */
    protected ResultSetInterface createResultSetInterface(OLAPDataSetInterface resultSet) throws ExecutionException {
        MultiDimResultSet result = new MultiDimResultSet(resultSet);
        result.setResultSetDate(new Date());
        return result;
    }
        
    protected IMDXServer createConnection() throws ExecutionException {
    	throw new UnsupportedOperationException("This method can no longer be used, use the OLAPDataSetFactory's methods instead");
    }
    
	/**
	 * Returns the raw query text, which the inherited getText also returns.
	 */
	public String toString() {
	    return _queryString;
	}

    public ResultSetInterface getResult() {
        return getExecutionContext().getResult();
    }

}
