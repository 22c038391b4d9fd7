/*
 * Creates one preference node in the database, without its properties. The constructor wraps the
 * node in a CreatePreferenceNodeTask, and preprocess hands that task over as the command's only
 * task. The task's doExecute writes the node through a PreferenceWriter on the connection it is
 * given. postprocess yields no result.
 */
package com.ralnoro.analytics.mfg.warranty.core.preferences;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.preferences.PreferenceWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.preferences.client.PreferenceNode;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates a preference node (without its properties), through a single SQL task.
 */
public class CreatePreferenceNodeCommand extends BaseCommand{

	/**
	 * Holds the pending task from construction until preprocess hands it over, and is null after
	 * that.
	 */
	private CreatePreferenceNodeTask task;
	
	public CreatePreferenceNodeCommand(SessionInfo sessionInfo, PreferenceNode node) {
		super(sessionInfo);
		// The task does no null check of its own, so rejecting a null node here keeps it from ever
		// reaching the writer.
		if (node == null){
			throw new IllegalArgumentException("null node");
		}
		task = new CreatePreferenceNodeTask(sessionInfo, node);
	}
	
	@Override
	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(1);
		tasks.add(task);
		// Once the reference is dropped, the returned list is the only holder of the task and its
		// node.
		task = null;
		return tasks;
	}
	
	/**
	 * Nothing to return; callers re-read the store.
	 */
	@Override
	protected Object postprocess(JobInterface job) throws WarrantyException {
		return null;
	}

	static class CreatePreferenceNodeTask extends BaseSqlTask{

		private PreferenceNode node;
		
		protected CreatePreferenceNodeTask(SessionInfo sessionInfo, PreferenceNode node) {
			super(sessionInfo);
			this.node = node;
		}

		@Override
		protected Object doExecute(Connection dbx) throws WarrantyException {
			// A new writer is built on the passed connection at each run, so the task keeps no
			// connection state; the null return carries no result.
			PreferenceWriter writer = new PreferenceWriter(getSQLUtil(), dbx);
			writer.createNode(node);
			return null;
		}
	}
}
