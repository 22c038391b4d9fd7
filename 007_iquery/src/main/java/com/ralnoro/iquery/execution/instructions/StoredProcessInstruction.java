/*
 * Runs a handler's stored processes as one execution step. It hands the handler the shared
 * execution context, then stores the handler's last log on that context, so a later setResult
 * copies the log onto tabular results.
 */
package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.dataretrieval.StoredProcessHandler;
import com.ralnoro.iquery.execution2.ExecutionException;

public class StoredProcessInstruction extends AbstractExecutionInstruction {

	private StoredProcessHandler _storedProcessHandler;

	
	public StoredProcessInstruction(StoredProcessHandler storedProcessHandler) {
		_storedProcessHandler = storedProcessHandler;
	}
	
	@Override
	public void execute() throws ExecutionException {
		_storedProcessHandler.executeStoredProcesses(this.getExecutionContext());
			
		this.getExecutionContext().setStoredProcessLog(_storedProcessHandler.getLastLog());
		
	}

	public String toString() {
		return _storedProcessHandler.toString();		
	}

}
