package com.ralnoro.analytics.mfg.warranty.core.message;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Command class for deleting all stored news items, before the new list is saved.
 */
public class DeleteNewsItemsCommand extends BaseCommand {
	public DeleteNewsItemsCommand(SessionInfo si) {
		super(si);
	}

	/**
	 * Create task for execution.
	 * 
	 * @return List containing appropriate task for execution.
	 */
	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(1);
		tasks.add(new DeleteNewsItemsTask(getSessionInfo()));
		return tasks;
	}

	/**
	 * Nothing to return; a failed delete has already surfaced as a job error.
	 */
	protected Object postprocess(JobInterface job) throws WarrantyException {
		return null;
	}

	/**
	 * Task to delete the rows.
	 */
	static class DeleteNewsItemsTask extends BaseSqlTask {
		public DeleteNewsItemsTask(SessionInfo si) {
			super(si);
		}

		protected Object doExecute(Connection dbx) throws WarrantyException {
			PreparedStatement stmt = null;
			try {
				stmt = getSQLUtil().executePreparedStatement(dbx, "parmsl.delete.NEWS", null, null, null, false);
			} catch (SQLException e) {
				throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem deleting news items", e);
			} finally {
				getSQLUtil().closeStatement(stmt);
			}
			return null;
		}
	}
}
