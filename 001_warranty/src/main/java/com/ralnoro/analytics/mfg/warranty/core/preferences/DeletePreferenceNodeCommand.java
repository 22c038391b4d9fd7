/*
 * Deletes one preference node from the database. The constructor wraps the node in a
 * DeletePreferenceNodeTask, and preprocess returns that task as the command's only task. The
 * task's doExecute passes the node to PreferenceWriter.deleteNode on the connection it is given.
 * postprocess yields no result.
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
 * Deletes a preference node with its properties and child nodes, through a single SQL task.
 */
public class DeletePreferenceNodeCommand extends BaseCommand{

	/**
	 * Holds the pending task from construction until preprocess hands it over, and is null after
	 * that.
	 */
	private DeletePreferenceNodeTask task;
	
	public DeletePreferenceNodeCommand(SessionInfo sessionInfo, PreferenceNode node) {
		super(sessionInfo);
		// The task itself does no null check, so a null node is rejected here, before a task
		// exists.
		if (node == null){
			throw new IllegalArgumentException("null node");
		}
		task = new DeletePreferenceNodeTask(sessionInfo, node);
	}
	
	@Override
	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(1);
		tasks.add(task);
		// Clearing the field leaves the returned list as the only holder of the task and the node
		// to delete.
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

	static class DeletePreferenceNodeTask extends BaseSqlTask{

		private PreferenceNode node;
		
		protected DeletePreferenceNodeTask(SessionInfo sessionInfo, PreferenceNode node) {
			super(sessionInfo);
			this.node = node;
		}

		@Override
		protected Object doExecute(Connection dbx) throws WarrantyException {
			// Each run builds its own writer over the passed connection, so no connection outlives
			// the call; the null return carries no result.
			PreferenceWriter writer = new PreferenceWriter(getSQLUtil(), dbx);
			writer.deleteNode(node);
			return null;
		}
	}
}
