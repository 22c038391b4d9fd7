/*
 * Bundles two tasks into one job that returns summary rows about filter subsets for the given
 * user. The preprocess step lists a task that creates a usage summary table, then a task that
 * reads it. The read task finds the table through the job's inter-task result
 * "itcFilterSubsetUsageSummaryTableName". postprocess returns the reader's list from the job's
 * shared results.
 */
package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

public class FetchDataSetInfoCommand extends BaseCommand {
    private UserIdentity _user;

	/**
	 * 
	 * @param si
	 * @param user
	 */
	public FetchDataSetInfoCommand(SessionInfo si, UserIdentity user) {
		super(si);
		_user = user;
	}

	/**
	 * @return the list of tasks to run
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#preprocess()
	 */
	protected List preprocess() throws WarrantyException {
		// The create task is listed ahead of the fetch task because the fetch task looks up, from
		// the job's shared results, the name of the table it reads.
		ArrayList tasks = new ArrayList(2);
		CreateFilterSubsetUsageSummaryTableStPTask createTask =
			new CreateFilterSubsetUsageSummaryTableStPTask(getSessionInfo(), _user);
		FetchFilterSubsetUsageSummaryTableTask fetchTask =
			new FetchFilterSubsetUsageSummaryTableTask(getSessionInfo());
		
		tasks.add(createTask);
		tasks.add(fetchTask);
		return tasks;
	}

	/**
	 * @param job
	 * @return the list of FilterSubsetInfo objects
	 * @throws WarrantyException
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#postprocess(JobInterface)
	 */
	protected Object postprocess(JobInterface job) throws WarrantyException {
		Object result = null;
		try {
			// This key is the value FetchFilterSubsetUsageSummaryTableTask returns from
			// getResultName, so the result is that task's list of FilterSubsetInfo, or null if the
			// task stored nothing.
			result = (List) job.getInterTaskResult("itcFetchFilterSubsetUsageSummaryTableTask");
		} catch (QueuingException qe) {
			throw new WarrantyException("Failed to retrieve results in postprocess", qe);
		}
		return result;
	}

}
