package com.ralnoro.analytics.mfg.warranty.core.report;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.TaskMetaCreateContentSmartObject;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.report.ReportWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Will persist a Report.
 * ct'or's param: the Report to persist
 * Creates the report's content smart object and writes the report
 * to the database.
 *
 */
public class PersistReportCommand extends BaseCommand {

	private TaskMetaCreateContentSmartObject _taskSmartObject;
	private PersistReportTask _taskDatabase;

	/**
	 * The report and its ID must be non-null, since both are dereferenced here. PersistReportTask
	 * repeats the check.
	 */
	public PersistReportCommand(SessionInfo si, Report report) {
		super(si);
		_taskSmartObject = new TaskMetaCreateContentSmartObject(null,
				"WarrantyAnalyticReportDefinition",
				null,
				report.getName(), report.getId().getInternalRep());

		_taskDatabase = new PersistReportTask(si, report);
	}


	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(1);
		// The smart object is created before the database write.
		tasks.add(_taskSmartObject);
		// Fields are cleared after handoff so the command keeps no reference; preprocess is meant
		// to run once per command.
		_taskSmartObject = null;
		tasks.add(_taskDatabase);
		_taskDatabase = null;
		return tasks;
	}


	/**
	 * Persists the report contents via ReportWriter
	 */
	static class PersistReportTask extends BaseSqlTask {
		private Report _report;


		public PersistReportTask(SessionInfo si, Report report) {
			super(si);
			if (report == null || report.getId() == null) {
				throw new IllegalArgumentException("null report or ID: " + report);
			}
			_report = report;
		}

		/**
		 * Persists the report and returns the ID returned by the writer.
		 */
		protected Object doExecute(Connection dbx)  throws WarrantyException {
			ReportWriter writer = new ReportWriter(getSQLUtil(), dbx);
			ID id = writer.persistReport(_report);
			return id;
		}


	}

}// end PersistReportCommand
