package com.ralnoro.analytics.mfg.warranty.core.report;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.filter.RefreshDataFilterTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseJavaTask;
import com.ralnoro.analytics.mfg.warranty.core.security.CheckAuthorizationTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a report for refreshing: checks read authorization, loads the
 * report, fails if its analysis is already being updated and refreshes
 * the data filter.
 * Result: the fetched Report
 */
public class FetchReportForRefreshCommand extends BaseCommand {

	private final ID _reportId;

	/**
	 * @param reportId must not be null and must be a report ID
	 */
	public FetchReportForRefreshCommand(SessionInfo si, ID reportId) {
		super(si);
		// Invalid IDs are rejected when the command is built, before any job is queued.
		if (reportId == null || !IDHelper.isReportId(reportId)) {
			throw new IllegalArgumentException("invalid report ID");
		}
		_reportId = reportId;
	}



	//---------- implementations
	protected List preprocess() throws WarrantyException {
		// Authorization is checked first so an unauthorized caller never reaches the fetch. The
		// assert task must follow the fetch because it reads the report the fetch produced.
		ArrayList tasks = new ArrayList(3);
		tasks.add(new CheckAuthorizationTask("WarrantyAnalyticReportDefinition", "Read", _reportId));
		tasks.add(new FetchReportTask(this.getSessionInfo(), _reportId));
		tasks.add(new AssertReportNotUpdatingTask());
		// Runs after the fetch, which is where "itcDataFilterId" is inserted, and only for reports
		// the caller may view.
		tasks.add(new RefreshDataFilterTask(this.getSessionInfo(), null));

		return tasks;
	}

	protected Object postprocess(JobInterface job) throws WarrantyException {
		try {
			// Reads the same result name the assert task reads; the report may be null when none
			// was found.
			Report report = (Report)job.getInterTaskResult("itcSqlResult");
			return report;
		} catch (QueuingException e) {
			throw new WarrantyException("Failed to retrieve results in " +
					"postprocess", e);
		}
	}
//---------- inner classes

	/**
	 * Fails the job if the report's analysis status is UPDATING or SUBMITTED.
	 */
	private static class AssertReportNotUpdatingTask extends BaseJavaTask {
		private AssertReportNotUpdatingTask() {
			super(null);
		}

		/**
		 * Produces no inter-task result; the task either throws or returns null.
		 */
		public String getResultName() {
			return null;
		}

		/**
		 * A null report passes. Only SUBMITTED and UPDATING statuses fail the job, so a refresh
		 * cannot start while an update is pending or running.
		 */
		public Object doExecute() throws QueuingException, WarrantyException {

			Report report = (Report)getInterTaskResult("itcSqlResult");
			if (report != null) {
				Analysis analysis = report.getAnalysis();
				if (AnalysisStatus.SUBMITTED.equals(analysis.getStatus()) ||
						AnalysisStatus.UPDATING.equals(analysis.getStatus())) {
							throw new WarrantyException(ErrorCode.UPDATE_WHILE_UPDATING_ERROR);
				}
			}

			return null;
		}
	}// end inner class AssertReportNotUpdatingTask

}
