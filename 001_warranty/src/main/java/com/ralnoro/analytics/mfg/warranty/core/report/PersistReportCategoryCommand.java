/*
 * Adds one report category to the database. The constructor checks the category and its ID, and
 * preprocess wraps the category in a single PersistReportCategoryTask. That task's doExecute
 * passes the category to ReportCategoryWriter.persistReportCategory on the connection it is given.
 */
package com.ralnoro.analytics.mfg.warranty.core.report;

import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.report.ReportCategoryWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportCategory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds a new report category to the database.
 *
 */
public class PersistReportCategoryCommand extends BaseCommand {

	/**
	 * Not cleared by preprocess, so every call builds a new task from the same category.
	 */
	private ReportCategory _category;

	/**
	 * @param si the SessionInfo for this request.
	 * @param category the report category, carrying its ID.
	 */
	public PersistReportCategoryCommand(SessionInfo si, ReportCategory category) {
		super(si);
		// A missing category or a missing ID fails at construction, before any task is created.
		if (category == null || category.getId() == null) {
			throw new IllegalArgumentException("null report category or ID: " + category);
		}
		_category = category;
	}

	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(1);
		tasks.add(new PersistReportCategoryTask(getSessionInfo(), _category));
		return tasks;
	}

	/**
	 * Adds a new report category to the database.
	 *
	 */
	static class PersistReportCategoryTask extends BaseSqlTask {

		private ReportCategory _category;

		public PersistReportCategoryTask(SessionInfo si, ReportCategory category) {
			super(si);
			_category = category;
		}
		
		protected Object doExecute(Connection dbx) throws WarrantyException {
			ReportCategoryWriter writer = new ReportCategoryWriter(getSQLUtil(), dbx);
			// The writer is built on this run's connection and not kept; returning null means the
			// task yields no result.
			writer.persistReportCategory(_category);
			return null;
		}
	}
}
