/*
 * Creates one preference property in the database. The constructor wraps the property in a
 * CreatePreferencePropertyTask, and preprocess hands that task over as the command's single task.
 * The task's doExecute passes the property to PreferenceWriter.createProperty on the connection it
 * receives. postprocess yields no result.
 */
package com.ralnoro.analytics.mfg.warranty.core.preferences;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.preferences.PreferenceWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.preferences.client.PreferenceProperty;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates a preference property, through a single SQL task.
 */
public class CreatePreferencePropertyCommand extends BaseCommand{

	/**
	 * Set by the constructor and handed over by preprocess, after which it is null.
	 */
	private CreatePreferencePropertyTask task;
	
	public CreatePreferencePropertyCommand(SessionInfo sessionInfo, PreferenceProperty property) {
		super(sessionInfo);
		// The task does not check the property itself, so a null property is stopped here, before
		// any task is built.
		if (property == null){
			throw new IllegalArgumentException("null property");
		}
		task = new CreatePreferencePropertyTask(sessionInfo, property);
	}
	
	@Override
	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(1);
		tasks.add(task);
		// After the reference is cleared, the list returned to the caller is the only holder of
		// the task and its property.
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

	static class CreatePreferencePropertyTask extends BaseSqlTask{

		private PreferenceProperty property;
		
		protected CreatePreferencePropertyTask(SessionInfo sessionInfo, PreferenceProperty property) {
			super(sessionInfo);
			this.property = property;
		}

		@Override
		protected Object doExecute(Connection dbx) throws WarrantyException {
			// The writer is created on the connection given to this run and is not kept; returning
			// null means the task produces no result.
			PreferenceWriter writer = new PreferenceWriter(getSQLUtil(), dbx);
			writer.createProperty(property);
			return null;
		}
	}
}
