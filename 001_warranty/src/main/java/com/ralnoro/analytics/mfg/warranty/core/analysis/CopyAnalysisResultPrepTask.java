package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.Date;

/**
 * Task that prepares for copy operation by setting the status of the
 * "newly copied" analysis to SUBMITTED and notifying the listener.
 * 
 */
public class CopyAnalysisResultPrepTask extends BaseSqlTask {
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
	public CopyAnalysisResultPrepTask(JobInterface factoryJob,
		SessionInfo si, CopyAnalysisResultListenerInterface listener,
		CopyAnalysisResultContextInterface context) {
		super(si);
		// The factory job becomes the owning job, which ties this task to that job.
		super.setOwningJob(factoryJob);
		_listener = listener;
		_context = context;
	}
	
	@Override
	protected Object doExecute(Connection dbx) throws WarrantyException,
		QueuingException {
		
		/*
		 * The new analysis record is "primed" for the copy operation by
		 * transitioning its status to SUBMITTED.
		 */
		
		AnalysisWriter analWriter = new AnalysisWriter(getSQLUtil(), dbx);
		// The record is set to SUBMITTED with the current time before the listener is called, so a
		// failed write means the listener is never told.
		analWriter.updateAnalysisStatus(
			_context.getNewAnalysisId(), AnalysisStatus.SUBMITTED,
			new Date(), null);
		
		// call the listener
		
		_listener.readyToCopy(getSessionInfo(), _context);
			
		// Nothing is returned; the listener call is the only output besides the status write.
		return(null);
	}
}
