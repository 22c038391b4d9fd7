/*
 * Builds a one-task job that looks up reports of the given report type that are flagged for
 * auto-update, then returns as the command result the list that the task stored in the job.
 */
package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

/**
 * FetchAutoUpdateReportListingCommand is used to retrieve a list of reports that are flagged for auto-update
 * 
 */
public class FetchAutoUpdateReportListingCommand extends BaseCommand {
	private String _reportType;
	 
	public FetchAutoUpdateReportListingCommand(SessionInfo si, String reportType) {
		super(si);
		_reportType = reportType;
	}  
   
	@SuppressWarnings("unchecked")
	@Override
	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(1);
		tasks.add(new GetReportAutoUpdateNewObjectsTask(null, _reportType, null));
		
		return tasks;
	}
	

	@Override
	protected Object postprocess(JobInterface job) throws WarrantyException {
		List jobSpecs = new ArrayList ();
		
		try {
			// The task publishes its list under the name "autoUpdateReportObjects". Any failure
			// while reading it is wrapped in a WarrantyException, including a result that is not a
			// List.
			jobSpecs = (List) job.getInterTaskResult("autoUpdateReportObjects");
			
		} catch (Exception e) {
			throw new WarrantyException (e);
		}
		
		return jobSpecs;
	}
}
