package com.ralnoro.analytics.mfg.warranty.core.report;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.report.ReportCategoryDestructor;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Removes the specified report category from the database.
 *
 */
public class DeleteReportCategoryCommand extends BaseCommand {

	private ID _categoryId;

	/**
	 * Constructs a DeleteReportCategoryCommand with the specified arguments.
	 * @param si the SessionInfo for this request.
	 * @param categoryId the report category ID to delete.
	 */
	public DeleteReportCategoryCommand(SessionInfo si, ID categoryId) {
		super(si);
		// Rejecting a null ID here makes the failure surface when the command is built, before any
		// task is queued.
		if (categoryId == null) {
			throw new IllegalArgumentException("null report category ID: " + categoryId);
		}
		_categoryId = categoryId;
	}

	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(1);
		tasks.add(new DeleteReportCategoryTask(getSessionInfo(), _categoryId));
		return tasks;
	}

	/**
	 * Removes the specified report category from the database.
	 *
	 */
	static class DeleteReportCategoryTask extends BaseSqlTask {

		private ID _categoryId;

		public DeleteReportCategoryTask(SessionInfo si, ID categoryId) {
			super(si);
			_categoryId = categoryId;
		}
		
		protected Object doExecute(Connection dbx) throws WarrantyException {
			ReportCategoryDestructor destructor = new ReportCategoryDestructor(getSQLUtil(), dbx);
			// The destructor takes a collection of IDs, so the single category is wrapped in a
			// one-element list.
			ArrayList categoryIds = new ArrayList(1);
			categoryIds.add(_categoryId);
			destructor.deleteReportCategories(categoryIds);
			// Deletion produces no result for later tasks.
			return null;
		}
	}
}
