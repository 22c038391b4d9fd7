package com.ralnoro.analytics.mfg.warranty.core.message;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.message.MessageWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * A Command class for saving news items, one row per item, in list order.
 */
public class PersistNewsItemsCommand extends BaseCommand {
	private List _items;

	public PersistNewsItemsCommand(SessionInfo si, List items) {
		super(si);
		if (items == null) {
			throw new IllegalArgumentException("null news item list");
		}
		_items = items;
	}

	/**
	 * Create task for execution.
	 * 
	 * @return List containing appropriate task for execution.
	 */
	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(1);
		tasks.add(new PersistNewsItemsTask(getSessionInfo(), _items));
		return tasks;
	}

	/**
	 * Nothing to return; items without an ID got theirs set on the caller's objects.
	 */
	protected Object postprocess(JobInterface job) throws WarrantyException {
		return null;
	}

	/**
	 * Task to insert the items.
	 */
	static class PersistNewsItemsTask extends BaseSqlTask {
		private List _items;

		public PersistNewsItemsTask(SessionInfo si, List items) {
			super(si);
			_items = items;
		}

		protected Object doExecute(Connection dbx) throws WarrantyException {
			MessageWriter writer = new MessageWriter(getSQLUtil(), dbx);
			writer.persistNewsItems(_items);
			return null;
		}
	}
}
