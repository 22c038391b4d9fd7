/*
 * Runs a list of execution instructions in order and keeps the list so results can be looked up by
 * ID afterwards. Each instruction gets a new ExecutionContext built from this processor's
 * retrieval policy. If an instruction fails and the connection lifetime is acquire-release, its
 * connection is closed before the exception is rethrown. getResult needs a completed execute call
 * first, since it walks the stored list.
 */
package com.ralnoro.iquery.execution;

import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;

import java.util.Iterator;
import java.util.List;

/**
 * Takes a list of ExecutionInstructions and instructs
 * each one to execute.
 */

public class ExecutionProcessor {
    /**
     * Assigned only after every instruction in a call to execute succeeds, so a failed run leaves
     * the previous list in place.
     */
    List _executionInstructions = null;
    private RetrievalPolicy _retrievalPolicy;

    public ExecutionProcessor() {
    }

    public ExecutionProcessor(RetrievalPolicy rp)
    {
    	this.setRetrievalPolicy(rp);
    }
    
  /** Executes all in list.  If one fails and the connection lifetime is
   * acquire-release, its connection is closed before the exception is rethrown.
   */
    public void execute(List executionInstructions) 
    	throws ExecutionException {
        for (Iterator it = executionInstructions.iterator(); it.hasNext();) {
            
            ExecutionInstructionInterface eii = (ExecutionInstructionInterface) it.next();
            // Each instruction gets its own context, and every context is built from the same
            // policy.
            ExecutionContext eci = new ExecutionContext(getRetrievalPolicy());
            eii.setExecutionContext(eci);
            try {
            	eii.execute();
            } catch (ExecutionException ee) {
            	if (this.isAcquireRelease(eci)) {
                	// Only acquire-release connections are closed here; with lifetime 1 the
                	// connection is the pooled one and is left open for reuse.
                	eci.getConnection().close();
                }
            	throw ee;
            }
            
        }
        _executionInstructions = executionInstructions;
    }

	// a connection lifetime of 0 means acquire and release
	private boolean isAcquireRelease(ExecutionContext eci) {
		return eci.getRetrievalPolicy().getConnectionConfiguration().getConnectionLifetime() == 0;
	}

    public ResultSetInterface getResult(String resultID)
        throws ExecutionException {
        ResultSetInterface result = null;
        ExecutionInstructionInterface executionInstruction;
        StringBuffer query = new StringBuffer();
        // The query text gathers toString of every instruction up to and including the match. For
        // IDs a, b, c and resultID "B", it holds a's and b's text, since IDs match ignoring case
        // and the first match wins.
        for (Iterator it = _executionInstructions.iterator(); it.hasNext(); ) {
            executionInstruction = (ExecutionInstructionInterface) it.next();
            query.append(executionInstruction.toString());
            if (executionInstruction.getID().equalsIgnoreCase(resultID)) {
                result = executionInstruction.getResult();
                result.setQuery(query.toString());
                return result;
            }
        }
        // Reached when no instruction ID matches resultID.
        throw new ExecutionException(
            IQDataServicesResourceBundle.getStringResource("ExecutionProcessor.getResult.Execution.txt"));
    }

	/**
	 * @param retrievalPolicy The retrievalPolicy to set.
	 */
	public void setRetrievalPolicy(RetrievalPolicy retrievalPolicy) {
		this._retrievalPolicy = retrievalPolicy;
	}

	/**
	 * @return Returns the retrievalPolicy.
	 */
	private RetrievalPolicy getRetrievalPolicy() {
		return this._retrievalPolicy;
	}
 
}
