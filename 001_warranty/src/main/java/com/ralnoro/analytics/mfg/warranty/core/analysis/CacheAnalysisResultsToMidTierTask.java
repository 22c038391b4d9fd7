package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;

/**
 * Cleanup task that runs after an analysis execution and checks the
 * execution status inter-task result.  It currently performs no further
 * work and returns a null result.
 * 
 */
public class CacheAnalysisResultsToMidTierTask extends BaseSqlTask {
	// fields
	private ID _analysisId;
	
	/**
	 * Constructor that takes the session info and the analysis run context.
	 *
	 * @param si SessionInfo object
	 *
	 * @param context AnalysisRunContextInterface object
	 *
	 * @throws IllegalArgumentException if either the session info or context
	 * objects are null
	 */
	public CacheAnalysisResultsToMidTierTask(SessionInfo si,
		AnalysisRunContextInterface context) {
		super(si);
		
		// Both arguments are checked, but super(si) has already run by then; only the context's
		// analysis id is kept.
		if(si == null) {
			throw new IllegalArgumentException(
				"Analysis post-process SessionInfo object");
		}
		else if(context == null) {
			throw new IllegalArgumentException(
				"Analysis post-process AnalysisRunContextInterface object");
		}		
		_analysisId = context.getAnalysisId();
	}

	/**
	 * Returning true marks this task as a cleanup task.
	 */
	public boolean getIsCleanupTask() {
		return(true);
	}

	@Override
	protected Object doExecute(Connection dbx) throws WarrantyException,
		QueuingException {
		Object result = null;
		
		// A missing execution status result reads as null, and the null check keeps the Boolean
		// from being unboxed in that case.
		Boolean successStatus =
			(Boolean)getInterTaskResult("itrName_ExecutionStatus");
		if (successStatus != null && successStatus == true) {
		}
		
		// return null result given that it isn't referenced downstream
		
		return(result);
	}
}
