/*
 * Fetches the stored properties of one preference node through the command/task framework, in the
 * same single-task shape as the node fetch. preprocess hands over the task, the task reads the
 * properties with PreferencePropertyReader, and postprocess returns the job's itcSqlResult value.
 */
package com.ralnoro.analytics.mfg.warranty.core.preferences;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.preferences.PreferencePropertyReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.preferences.client.PreferenceNode;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class FetchPreferencePropertiesCommand extends BaseCommand{

	
	/**
	 * Cleared in preprocess after being placed in the task list.
	 */
	private FetchPreferencePropertiesTask task;
	
	public FetchPreferencePropertiesCommand(SessionInfo sessionInfo, PreferenceNode node) {
		super(sessionInfo);
		
		task = new FetchPreferencePropertiesTask(sessionInfo, node);
	}

	@Override
	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(1);
		tasks.add(task);
		task = null;
		return tasks;
	}
	
	@Override
	protected Object postprocess(JobInterface job) throws WarrantyException {
		Object result = null;
		try {
			// A failure to read the result from the job comes back as a WarrantyException with the
			// QueuingException as its cause.
			result = job.getInterTaskResult("itcSqlResult");
			
		}catch (QueuingException e) {
			throw new WarrantyException("Failed to retrieve preference properties in postprocess", e);
		}
		
		return result;

	}

	static class FetchPreferencePropertiesTask extends BaseSqlTask{

		private PreferenceNode node;
		
		protected FetchPreferencePropertiesTask(SessionInfo sessionInfo, PreferenceNode node) {
			super(sessionInfo);
			
			this.node = node;
		}

		@Override
		protected Object doExecute(Connection dbx) throws WarrantyException {
			// Stays null when no node was given, so no query runs and null is the task's result.
			List result = null;
			
			PreferencePropertyReader reader = new PreferencePropertyReader(getSQLUtil(), dbx);
			
			if (node != null){
				result = reader.fetchProperties(node);	
			}

			return result;
		}
		
	}
	

}
