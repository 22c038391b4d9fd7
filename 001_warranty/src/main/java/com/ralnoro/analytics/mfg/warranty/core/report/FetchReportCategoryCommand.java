/*
 * Fetches every report category for a caller as a List. preprocess queues one SQL task, whose
 * doExecute reads the categories through a ReportCategoryReader on the task's connection.
 * postprocess then reads the "itcSqlResult" inter-task result from the finished job and hands it
 * back.
 */
package com.ralnoro.analytics.mfg.warranty.core.report;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.report.ReportCategoryReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Returns a collection of all report categories.
 *
 */
public class FetchReportCategoryCommand extends BaseCommand {

	/**
	 * Constructs a FetchReportCategoryCommand with the specified arguments.
	 * @param si the SessionInfo for this request.
	 */
	public FetchReportCategoryCommand(SessionInfo si) {
		super(si);
	}

	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(1);
		tasks.add(new FetchReportCategoryTask(getSessionInfo()));
		return tasks;
	}

	protected Object postprocess(JobInterface job) throws WarrantyException {
		try {
			Collection categories = (Collection) job.getInterTaskResult("itcSqlResult");
			// Any collection that is not already a List, such as a Set, is copied into a new
			// ArrayList in its iteration order, so callers can always cast the result to List.
			if (!(categories instanceof List)) {
				// ensure correct collection type for clients
				ArrayList rv = new ArrayList(categories.size());
				rv.addAll(categories);
				categories = rv;
			}
			return categories;
		} catch (QueuingException e) {
			// A QueuingException from the result lookup is wrapped, so callers only have to handle
			// WarrantyException.
			throw new WarrantyException("Failed to retrieve results in postprocess", e);
		}
	}

	/**
	 * Returns a collection of all report categories.
	 *
	 */
	private static class FetchReportCategoryTask extends BaseSqlTask {
		FetchReportCategoryTask(SessionInfo si) {
			super(si);
		}
		
		protected Object doExecute(Connection dbx) throws WarrantyException {
			ReportCategoryReader categoryReader = new ReportCategoryReader(getSQLUtil(), dbx);
			// The reader is given null as its only argument here, and its collection is returned
			// as the task result.
			Collection reportCategories = categoryReader.readReportCategories(null);
			return reportCategories;
		}
	}
}
