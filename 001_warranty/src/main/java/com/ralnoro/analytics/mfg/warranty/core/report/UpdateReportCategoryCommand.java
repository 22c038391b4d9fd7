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
 * Changes the label and description of a report category in the database.
 *
 */
public class UpdateReportCategoryCommand extends BaseCommand {

	private ReportCategory _category;

	/**
	 * @param si the SessionInfo for this request.
	 * @param category the report category, carrying its ID.
	 */
	public UpdateReportCategoryCommand(SessionInfo si, ReportCategory category) {
		super(si);
		if (category == null || category.getId() == null) {
			throw new IllegalArgumentException("null report category or ID: " + category);
		}
		_category = category;
	}

	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(1);
		tasks.add(new UpdateReportCategoryTask(getSessionInfo(), _category));
		return tasks;
	}

	/**
	 * Changes the label and description of a report category in the database.
	 *
	 */
	static class UpdateReportCategoryTask extends BaseSqlTask {

		private ReportCategory _category;

		public UpdateReportCategoryTask(SessionInfo si, ReportCategory category) {
			super(si);
			_category = category;
		}
		
		protected Object doExecute(Connection dbx) throws WarrantyException {
			ReportCategoryWriter writer = new ReportCategoryWriter(getSQLUtil(), dbx);
			writer.updateReportCategory(_category);
			return null;
		}
	}
}
