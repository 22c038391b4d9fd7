/*
 * Fetches preference nodes through the command/task framework. The command wraps a single
 * FetchPreferenceNodeTask, preprocess hands that task over for execution, and postprocess returns
 * the value the job holds under itcSqlResult. Built with a node, the task reads that node's
 * children; built with a path, it reads the one node at that path.
 */
package com.ralnoro.analytics.mfg.warranty.core.preferences;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.preferences.PreferenceNodeReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.preferences.client.PreferenceNode;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class FetchPreferenceNodeCommand extends BaseCommand{

	/**
	 * Set by the constructor and cleared by preprocess, so the command holds the task only until
	 * it is handed off.
	 */
	private FetchPreferenceNodeTask task;
	
	public FetchPreferenceNodeCommand(SessionInfo sessionInfo, PreferenceNode node) {
		super(sessionInfo);
		
		task = new FetchPreferenceNodeTask(sessionInfo, node);
	}
	
	public FetchPreferenceNodeCommand(SessionInfo sessionInfo, String nodePath) {
		super(sessionInfo);
		
		task = new FetchPreferenceNodeTask(sessionInfo, nodePath);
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
			// The type of the result depends on the constructor used: getChildren casts it to
			// List, and fetchNode casts it to PreferenceNode.
			result = job.getInterTaskResult("itcSqlResult");
			
		}catch (QueuingException e){
			throw new WarrantyException("Failed to retrieve preference nodes in postprocess", e);
		}
		
		return result;
	}

	
	static class FetchPreferenceNodeTask extends BaseSqlTask{

		private PreferenceNode node;
		private String nodePath;
		
		protected FetchPreferenceNodeTask(SessionInfo sessionInfo,
				PreferenceNode node) {
			super(sessionInfo);
			
			this.node = node;
		}

		public 	FetchPreferenceNodeTask(SessionInfo sessionInfo,
				String nodePath ){
			
			super(sessionInfo);
			
			this.nodePath = nodePath;
			
		}
		
		@Override
		protected Object doExecute(Connection dbx) throws WarrantyException {
			Object result = null;
			
			PreferenceNodeReader reader = new PreferenceNodeReader(getSQLUtil(), dbx);
			
			// A non-null node takes priority, and nodePath is used only when no node was given;
			// each constructor sets only one of the two fields.
			if (node != null){
				result = reader.fetchChildNodes(node);	
				
			}else{
				
				result  = reader.fetchNode(nodePath);		
			
			}

			return result;
		}
		
	}
	
}
