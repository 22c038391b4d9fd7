package com.ralnoro.analytics.mfg.warranty.core.lookup;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.lookup.LookupAttributeMetaDataReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.BaseFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * A Command class for fetching all lookup meta data attributes related to the specified data type
 */

public class FetchLookupMetaDataAttributesCommand extends BaseCommand {
	 
	/** SQL Task instance wrapping the FetchLookupMetaDataAttributesTask instance */
	private BaseSqlTask _task;

	public FetchLookupMetaDataAttributesCommand(SessionInfo si, DataType dtype) {
		super(si);
		// Rejects a null data type before any task is built; the task checks again in case it is
		// created on its own.
		if (dtype == null) {
			throw new IllegalArgumentException("null data type");
		}
		_task = new FetchLookupMetaDataAttributesTask(si, dtype);
	}

	/**
	 * Called once per command: the task reference is dropped after it is handed over, so a second
	 * call would return a list holding null.
	 */
	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(1);
		tasks.add(_task);
		_task = null;
		return tasks;
	}

	/**
	 * Unwraps the SQL query result from the job.
	 * 
	 * @param job
	 *            The JobInterface instance
	 * @return
	 *            an instance of BaseFieldHolder
	 */
	protected Object postprocess(JobInterface job) throws WarrantyException {
		Object result = null;
		try {
			// Returned unchecked; callers cast it to the BaseFieldHolder that doExecute produced.
			result = job.getInterTaskResult("itcSqlResult");
		} catch (QueuingException e) {
			// Queue failures are rethrown as WarrantyException, so callers deal with one exception
			// type.
			throw new WarrantyException("Failed to retrieve results in postprocess", e);
		}
		return result;
	}

	/**
	 * Task to retrieve the data
	 */
	static class FetchLookupMetaDataAttributesTask extends BaseSqlTask {
		/** the input parm to the method */
		private DataType _dataType;

		FetchLookupMetaDataAttributesTask(SessionInfo si, DataType dtype) {
			super(si);
			if (dtype == null) {
				throw new IllegalArgumentException("null data type");
			}
			_dataType = dtype;
		}

		/**
		 * Returns true unconditionally; the other-attributes task keeps the inherited behaviour.
		 */
		public boolean assignInfoMapForSecurity() {
			return true;
		}

		/**
		 * make the fetch call
		 * @return  BaseFieldHolder an instance of BaseFieldHolder
		 */
		protected Object doExecute(Connection dbx) throws WarrantyException {
			// A new reader is bound to the connection supplied for this run; the connection is not
			// closed here.
			LookupAttributeMetaDataReader reader = new LookupAttributeMetaDataReader(getSQLUtil(), dbx);
			BaseFieldHolder holder = reader.fetchLookupMetaDataAttributes(_dataType);
			return holder;
		}
	}
}
