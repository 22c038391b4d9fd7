/*
 * Saves a new data filter and, when the filter belongs to the filter workspace, also queues the
 * creation of a content smart object. The constructor builds a SQL task that writes the filter and
 * collects smart-object info into a list. That task publishes the list as an intertask result
 * keyed by the smart-object task's class name. preprocess lists the SQL task ahead of the optional
 * smart-object task, and postprocess returns the value stored under itcSqlResult.
 */
package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.TaskMetaCreateContentSmartObject;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class PersistDataFilterCommand extends BaseCommand {

	private TaskMetaCreateContentSmartObject _taskSmartObject = null;
	private PersistDataFilterTask _taskDatabase = null;

	// Only a new data filter (one without an ID) can be persisted.
	public PersistDataFilterCommand(SessionInfo si, DataFilter f) {
		super(si);

		// A null filter is rejected as well, which gives the message "Not a new data filter:
		// null".
		if ((f == null)||(f.getId() != null)){
			throw new IllegalArgumentException("Not a new data filter: " + f);
		}
		_taskDatabase = new PersistDataFilterTask(si, f);
		if (f.isInFilterWorkspace()){
			String dataSelClassName = "WarrantyDataSelectionDefinition";
			// Only the class name is given here; every other constructor argument is null.
			_taskSmartObject = new TaskMetaCreateContentSmartObject(null, dataSelClassName, null, null, null);
		}
	}

	@Override
	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(1);
		// The database task goes first in the list, ahead of the smart-object task that is handed
		// its info.
		tasks.add(_taskDatabase);
		_taskDatabase = null;
		if (_taskSmartObject != null){
			tasks.add(_taskSmartObject);
			_taskSmartObject = null;
		}
		return tasks;
	}

	@Override
	protected Object postprocess(JobInterface job) throws WarrantyException {
		Object result = null;

		try {
			result = job.getInterTaskResult("itcSqlResult");
		} catch (QueuingException e) {
			throw new WarrantyException("Failed to retrieve results in postprocess", e);
		}
		return result;
	}


	// *************************************************************************
	// Inner classes
	// *************************************************************************
	static class PersistDataFilterTask extends BaseSqlTask {
		private DataFilter _dataFilter;
		public PersistDataFilterTask(SessionInfo si, DataFilter f) {
			super(si);
			_dataFilter = f;
		}

		@Override
		protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
			DataFilterWriter writer = new DataFilterWriter(this.getSQLUtil(), dbx);
			// In case the data filter is being saved from the filter workspace, we need to store some info for a smart object
			ArrayList smartObjInfo = new ArrayList(1);
			// The writer fills smartObjInfo as a side effect and returns the new filter's ID,
			// which becomes this task's result.
			ID fid = writer.persistDataFilter(_dataFilter, smartObjInfo);
			// Hand the smart object info on to the smart object task
			insertInterTaskResult(TaskMetaCreateContentSmartObject.class.getName(), smartObjInfo);
			return fid;
		}

	}

}
