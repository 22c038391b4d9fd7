package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.CompositeDataSelection;

import java.sql.Connection;

/**
 * Runs after an analysis run is complete: fires update events for the
 * run's filter and notifies the listener of success or failure.
 */
public class RunAnalysisNotifyFinishedExecutionTask extends BaseSqlTask {
	private SessionInfo _si;
	
	/**
	 * Interface that provides access to all the information related to the
	 * analysis that has been run.
	 */
	AnalysisRunContextInterface _context;
	private AnalysisRunListenerInterface _listener;
	
	public RunAnalysisNotifyFinishedExecutionTask(SessionInfo si, AnalysisRunContextInterface context, 
			AnalysisRunListenerInterface listener) {
		super(si);

		// This check runs after super(si) has already received the value.
		if (si == null) {
			throw new IllegalArgumentException("Analysis post-process SessionInfo object");
		}

		if (context == null) {
			throw new IllegalArgumentException("Analysis post-process AnalysisRunContextInterface object");
		}

		this._si = si;
		this._context = context;
		this._listener = listener;
	}
	
	public boolean getIsCleanupTask() {
		return true;
	}
	
	@Override
	protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
		/*
		 *  Short pause before notifying the listener.
		 */
		try {
			// Any exception, including an interrupt, is ignored, and notification still goes
			// ahead.
			Thread.sleep(1000);
		} catch (Exception e) {
			
		}
		
		/*
		 * Fire update events for the filter passed on by the final status task, if any,
		 * before notifying the listener.
		 */
		try {
			// RunAnalysisSetFinalStatusTask stores this only for project workspace composite
			// selections, so it is usually null and nothing fires.
			CompositeDataSelection dataSelection = (CompositeDataSelection)getInterTaskResult(RunAnalysisSetFinalStatusTask.ITRNAME_FILTER);
			if (dataSelection != null) {
				DataFilterWriter filterWriter = new DataFilterWriter(getSQLUtil(), dbx);
				filterWriter.fireUpdateEvents(dataSelection);
			}
		} catch (Exception e) {
    		// A failure here is only logged, and the listener is still notified below.
    		_logger.error("Failed to retrieve analysis run status from inter-task results before notifying system. Reason: "
    			+ QueueClientUtil.getRootCause(e).getMessage());
		}
		
		try {
			if (_listener != null) {
	    		// RunAnalysisSetFinalStatusTask stores this in a finally block, so it is present
	    		// whenever that task ran. If it is missing, unboxing throws, the catch below logs
	    		// it, and neither callback runs.
	    		Boolean analysisRunSuccessful = (Boolean)getInterTaskResult(RunAnalysisSetFinalStatusTask.ITRNAME_EXECUTION_STATUS);
	    		if (analysisRunSuccessful) {
	    			_listener.success(_si, _context);
	    		} else {
	    			_listener.failure(_si, _context);
	    		}
	    	}

		} catch (Exception e) {
    		_logger.error("Failed to retrieve analysis run status from inter-task results before notifying system. Reason: "
    			+ QueueClientUtil.getRootCause(e).getMessage());
		}

		return null;
	}
}
