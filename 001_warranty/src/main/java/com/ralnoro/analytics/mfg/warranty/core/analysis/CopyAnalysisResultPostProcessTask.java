package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisWriter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;

/**
 * Task that performs any post processing with respect to copy operations.
 * 
 */
public class CopyAnalysisResultPostProcessTask extends BaseSqlTask {
	// fields
	private CopyAnalysisResultListenerInterface _listener;
	private CopyAnalysisResultContextInterface _context;
	
	/**
	 * Constructor that takes the parent job, session info,
	 * listener and context objects.
	 * 
	 * @param factoryJob JobInterface object (was the factory job)
	 * 
	 * @param si Sessioninfo object
	 * 
	 * @param listener CopyAnalysisResultListenerInterface object
	 * 
	 * @param context CopyAnalysisResultContextInterface object
	 * 
	 */
	public CopyAnalysisResultPostProcessTask(JobInterface factoryJob,
		SessionInfo si, CopyAnalysisResultListenerInterface listener,
		CopyAnalysisResultContextInterface context) {
		// The owning job is set to the factory job, as in the other copy tasks.
		super(si);
		super.setOwningJob(factoryJob);
		_listener = listener;
		_context = context;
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
		
		AnalysisReader analReader = new AnalysisReader(getSQLUtil(), dbx);	
		// If the new analysis has no record, the status is not updated and the listener is not
		// called.
		Analysis analysisRecord =
			analReader.readAnalysisRecord(_context.getNewAnalysisId(),
				MetadataCache.isCachingActive());
		
		if(analysisRecord != null) {
			
			/*
			 * While it's also the case that any failure that occurred upstream
			 * would have registered it's status with respect to the copy
			 * operation, this task has access to other sources of status/error.
			 * By scanning and looking for FATAL errors any pre-processing
			 * type failure can be reported as such.
			 */
			boolean hasFatalError = scanJobTerminationErrorsForFatalError();
			AnalysisWriter analWriter = new AnalysisWriter(getSQLUtil(), dbx);
			
			// The status is ERROR if any job termination error is fatal, otherwise READY. The
			// listener is called only after the status write, in both cases.
			if(hasFatalError) {
				analWriter.updateAnalysisStatus(
					_context.getNewAnalysisId(), AnalysisStatus.ERROR,
					null, null);
			}
			else {
				analWriter.updateAnalysisStatus(
					_context.getNewAnalysisId(), AnalysisStatus.READY,
					null, null);
			}
			_listener.copyCompleted(getSessionInfo(), _context);
		}
		
		return(result);
	}		
}
