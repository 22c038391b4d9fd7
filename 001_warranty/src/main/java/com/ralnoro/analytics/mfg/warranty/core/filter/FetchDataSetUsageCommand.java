/*
 * Reads the usage records of one filter subset for a user and marks each report-analysis usage as
 * published or not. preprocess lists an authorization task first and the SQL task second. The SQL
 * task reads the usage rows, then pulls the authorized report IDs that the first task stored in
 * the job's shared results. It copies each matching ID's shared flag onto the usage item.
 * postprocess returns the SQL task's list from the job results.
 */
package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.FilterSubsetHandler;
import com.ralnoro.analytics.mfg.warranty.core.security.FetchAuthorizedTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterSubset;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.ReportAnalysisFilterSubsetUsage;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportDescriptor;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class FetchDataSetUsageCommand extends BaseCommand {
	/**
	 * Built in the constructor and handed off once in preprocess.
	 */
	private FetchDataUsageTask _task;

	/**
	 * 
	 * @param si
	 * @param user
	 * @param filterSubset
	 */
	public FetchDataSetUsageCommand(SessionInfo si, UserIdentity user, FilterSubset filterSubset) {
		super(si);
		_task = new FetchDataUsageTask(si, user, filterSubset);
	}

	/**
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#preprocess()
	 */
	protected List preprocess() throws WarrantyException {
		ArrayList taskList = new ArrayList(1);
		// fetch all authorized report analyses
		// need to return shared flag with results
		FetchAuthorizedTask fetchAuthTasks =
			new FetchAuthorizedTask(ReportDescriptor.class, new RetrievalFilter(RetrievalFilterType.ALL));
		// Listed before the SQL task, which reads this task's result under FetchAuthorizedTask's
		// class name to decide the published flags.
		taskList.add(fetchAuthTasks);
		// add the SQL task
		taskList.add(_task);
		// The field is cleared after the handoff, so the task list can be built only once for each
		// command instance.
		_task = null;
		return taskList;
	}

	/**
	 * @param job
	 * @return the List of filter subset usage records
	 * @throws WarrantyException
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#postprocess(JobInterface)
	 */
	protected Object postprocess(JobInterface job) throws WarrantyException {
		Object result = null;
		try {
			// The SQL task does not override the result name, so its return value is read here
			// under this key.
			result = job.getInterTaskResult("itcSqlResult");
		} catch (QueuingException qe) {
			throw new WarrantyException("Failed to retrieve results in postprocess", qe);
		}
		return result;
	}

	static class FetchDataUsageTask extends BaseSqlTask {
		private UserIdentity _user;
		private FilterSubset _fs;
		/**
		 * @param si
		 * @param user
		 * @param filterSubset
		 */
		public FetchDataUsageTask(SessionInfo si, UserIdentity user, FilterSubset filterSubset) {
			super(si);
			_user = user;
			_fs = filterSubset;
		}
	
		protected Object doExecute(Connection dbx) throws WarrantyException {
			FilterSubsetHandler handler = new FilterSubsetHandler(getSQLUtil(), dbx);
			List usage = handler.readDataSetUsage(_user, _fs);
			// set the published flag
			Collection authorizedReportIds =
				(Collection) getInterTaskResult(FetchAuthorizedTask.class.getName(), false);
			// With no authorized IDs, every usage item keeps whatever published value the handler
			// gave it; the loop only ever sets the flag when the list has entries.
			if (authorizedReportIds != null && !authorizedReportIds.isEmpty()) {
				for (Iterator itr = usage.iterator(); itr.hasNext();) {
					Object usageItem = itr.next();
					// only set this on a ReportAnalysisFilterSubsetUsage
					if (usageItem instanceof ReportAnalysisFilterSubsetUsage) {
						// Other usage item types in the list are left untouched.
						boolean published =
							isPublished(
								((ReportAnalysisFilterSubsetUsage) usageItem).getAnalysisId(),
								authorizedReportIds);
						((ReportAnalysisFilterSubsetUsage) usageItem).setPublished(published);
					}
				}
			}
			return usage;
		}
		
		/**
		 * Linear search matching IDs by equals. The flag comes from the authorized ID, not from
		 * reportId, because that entry carries the shared state. Example: reportId A against [B,
		 * A(shared=true)] gives true; A against [B] gives false.
		 */
		private boolean isPublished(ID reportId, Collection authorizedReportIds) {
			for (Iterator itr = authorizedReportIds.iterator(); itr.hasNext();) {
				ID authId = (ID) itr.next();
				if (reportId.equals(authId)) {
					// this is returned so return the 'shared' flag
					return authId.getIsShared();
				}
			}
			// not in the list
			return false;
		}

	}

}
