package com.ralnoro.analytics.mfg.warranty.core.report;

import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.TaskMetaRenameContentSmartObject;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.report.ReportWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Will update a Report.
 * ct'or's param: the Report to update
 * Renames the report's content smart object and writes the
 * user-editable report properties to the database.
 *
 */
public class UpdateReportCommand extends BaseCommand {

	private TaskMetaRenameContentSmartObject _taskSmartObject;
	private UpdateReportTask _taskDatabase;

	/**
	 * The report and its ID must be non-null, since both are dereferenced here.
	 */
	public UpdateReportCommand(SessionInfo si, Report report) {
		super(si);
		_taskSmartObject = new TaskMetaRenameContentSmartObject(null,
				"WarrantyAnalyticReportDefinition",
				null,
				report.getId().getInternalRep(), report.getName());

		_taskDatabase = new UpdateReportTask(si, report);
	}


	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(2);
		tasks.add(_taskSmartObject);
		_taskSmartObject = null;
		tasks.add(_taskDatabase);
		_taskDatabase = null;
		return tasks;
	}


	/**
	 * Updates the report contents (name, description, categories and the
	 * auto-update settings of its analysis) via ReportWriter
	 */
	public static class UpdateReportTask extends BaseSqlTask {
		private Report _report;


		/**
		 * The report's ID is only needed when the task runs, so a task may be built for a new
		 * report that an earlier task of the same job persists (and gives its ID).
		 */
		public UpdateReportTask(SessionInfo si, Report report) {
			super(si);
			if (report == null) {
				throw new IllegalArgumentException("null report");
			}
			_report = report;
		}

		/**
		 * Updates the report and returns its ID.
		 */
		protected Object doExecute(Connection dbx)  throws WarrantyException {
			ReportWriter writer = new ReportWriter(getSQLUtil(), dbx);
			writer.updateReport(_report);
			return _report.getId();
		}


	}

}// end UpdateReportCommand
