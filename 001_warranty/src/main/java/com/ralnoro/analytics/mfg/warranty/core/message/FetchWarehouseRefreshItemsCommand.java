package com.ralnoro.analytics.mfg.warranty.core.message;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.message.MessageReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * A Command class for fetching the latest warehouse refresh items
 */
public class FetchWarehouseRefreshItemsCommand extends BaseCommand {
	/**
	 * Constructor
	 * @param si SessionInfo
	 */
	public FetchWarehouseRefreshItemsCommand(SessionInfo si) {
		super(si);
	}

	/**
	 * Create task for execution.
	 * 
	 * @return List containing appropriate task for execution.
	 */
	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(1);
		// A fresh task is built from the command's session on every call, so preprocess can run
		// again without holding state between calls.
		tasks.add(new FetchWarehouseRefreshItemsTask(getSessionInfo()));
		return tasks;
	}

	/** 
	 * Unwraps the SQL query result from the job.
	 * 
	 * @param job
	 *            the JobInterface instance
	 * @return
	 *            the warehouse refresh items
	 * @throws WarrantyException if a problem occurred in post process
	 */
	protected Object postprocess(JobInterface job) throws WarrantyException {
		Object result = null;
		try {
			// Returned as is; RemoteMessageManagerImpl casts it to List.
			result = job.getInterTaskResult("itcSqlResult");
		} catch (QueuingException e) {
			// Queue failures surface as WarrantyException, keeping the command's declared
			// exception type.
			throw new WarrantyException("Failed to retrieve results in postprocess", e);
		}
		return result;
	}

	/**
	 * Task to retrieve the data. 
	 */
	static class FetchWarehouseRefreshItemsTask extends BaseSqlTask {
		/**
		 * Constructor
		 * @param si SessionInfo
		 */
		public FetchWarehouseRefreshItemsTask(SessionInfo si) {
			super(si);
		}

		/**
		 * Does the work for task execution.
		 * @return Object the call result from the Reader class
		 */		
		protected Object doExecute(Connection dbx) throws WarrantyException {
			MessageReader messageReader = new MessageReader(getSQLUtil(), dbx);
			// The reader is bound to the connection supplied for this run and is not reused.
			return messageReader.readWarehouseRefreshItems();
		}
	}
}
