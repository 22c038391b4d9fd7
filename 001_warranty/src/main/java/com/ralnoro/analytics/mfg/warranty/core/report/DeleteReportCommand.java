package com.ralnoro.analytics.mfg.warranty.core.report;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.analysis.DeleteAnalysisResultTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.TaskMetaDeleteContentSmartObject;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisDestructor;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterDestructor;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.report.ReportDestructor;
import com.ralnoro.analytics.mfg.warranty.core.security.CheckAuthorizationTask;
import com.ralnoro.analytics.mfg.warranty.core.util.MiscUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Removes the specified report from the database and the associated analysis result (if any).
 *
 */
public class DeleteReportCommand extends BaseCommand {

	private Report _report;

	/**
	 * Constructs a DeleteReportCommand with the specified arguments.
	 * @param si the SessionInfo for this request.
	 * @param report the report to delete.
	 * @throws IllegalArgumentException if the report or ID are null.
	 */
	public DeleteReportCommand(SessionInfo si, Report report) {
		super(si);
		// Both the report and its ID are required, because every queued task is keyed on the
		// report ID.
		if (report == null || report.getId() == null) {
			throw new IllegalArgumentException("null report or ID: " + report);
		}
		_report = report;
	}

	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(5);
		try {
			// The delete permission check is the first task queued, ahead of the tasks that remove
			// content.
			tasks.add(new CheckAuthorizationTask("WarrantyAnalyticReportDefinition", "Delete", _report.getId()));
			tasks.add(new TaskMetaDeleteContentSmartObject(null, "WarrantyAnalyticReportDefinition", null, null, _report.getId().getInternalRep()));
			tasks.add(new DeleteReportTask(getSessionInfo(), _report));
			// In stub-out mode the stored analysis result is left in place, but the report rows
			// are still removed.
			if (!Configuration.isStubOutModeEnabled()) {
				tasks.add(new DeleteAnalysisResultTask(getSessionInfo(), _report.getAnalysisId()));
			}
		} catch (QueuingException e) {
			// Wrapped because preprocess may only throw WarrantyException.
			throw new WarrantyException(e);
		}
		return tasks;
	}

	/**
	 * Deletes the specified report and, if it has an analysis, the analysis and its data filter.
	 */
	static class DeleteReportTask extends BaseSqlTask {

		private Report _report;

		public DeleteReportTask(SessionInfo si, Report report) {
			super(si);
			_report = report;
		}

		/**
		 * Returns true to enable info map security handling for this task.
		 */
		public boolean assignInfoMapForSecurity(){
			return true;
		}

		protected Object doExecute(Connection dbx) throws WarrantyException {

			// delete db records
			ReportDestructor rptDestructor = new ReportDestructor(getSQLUtil(), dbx);
			// The report row is removed in every case; the analysis cleanup below runs only when
			// the report carries an analysis.
			rptDestructor.deleteReport(_report.getId());

			if(_report.getAnalysis() != null){

				ID analysisId = _report.getAnalysisId();

				//delete analysis refresh
				MiscUtil.deleteMidTierAnalysisJobGivenParameters(analysisId, "BatchReportRefreshJob");

				//delete analysis
				AnalysisDestructor analDestructor = new AnalysisDestructor(getSQLUtil(), dbx);
				analDestructor.deleteAnalysis(analysisId);

				//delete Data filter
				DataFilterDestructor dfDestructor = new DataFilterDestructor(getSQLUtil(), dbx);
				HashSet deletedFilterSmartObjectInfo = new HashSet();
				dfDestructor.deleteDataFilterComponents(_report.getDataFilterId(),deletedFilterSmartObjectInfo);
			}

			return null;
		}
	}
}
