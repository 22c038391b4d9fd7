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
 * A Command class for saving link items, one row per item, in list order.
 */
public class PersistLinkItemsCommand extends BaseCommand {
	private List _items;

	public PersistLinkItemsCommand(SessionInfo si, List items) {
		super(si);
		if (items == null) {
			throw new IllegalArgumentException("null link item list");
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
		tasks.add(new PersistLinkItemsTask(getSessionInfo(), _items));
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
	static class PersistLinkItemsTask extends BaseSqlTask {
		private List _items;

		public PersistLinkItemsTask(SessionInfo si, List items) {
			super(si);
			_items = items;
		}

		protected Object doExecute(Connection dbx) throws WarrantyException {
			MessageWriter writer = new MessageWriter(getSQLUtil(), dbx);
			writer.persistLinkItems(_items);
			return null;
		}
	}
}
