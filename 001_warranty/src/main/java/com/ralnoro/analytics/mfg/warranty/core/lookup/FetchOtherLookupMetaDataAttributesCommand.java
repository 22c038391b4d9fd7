package com.ralnoro.analytics.mfg.warranty.core.lookup;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.lookup.LookupAttributeMetaDataReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.BaseFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * A Command class for fetching the other lookup meta data attributes
 */

public class FetchOtherLookupMetaDataAttributesCommand extends BaseCommand {
	 
	/** SQL Task instance wrapping the FetchOtherLookupMetaDataAttributesTask instance */
	private BaseSqlTask _task;

	public FetchOtherLookupMetaDataAttributesCommand(SessionInfo si) {
		super(si);
		// The task is built up front in the constructor, unlike the message commands, which build
		// theirs in preprocess.
		_task = new FetchOtherLookupMetaDataAttributesTask(si);
	}

	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(1);
		tasks.add(_task);
		// The task reference is released once handed over, so preprocess must run only once per
		// command.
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
			// The result is passed on as is; callers expect the BaseFieldHolder from doExecute.
			result = job.getInterTaskResult("itcSqlResult");
		} catch (QueuingException e) {
			throw new WarrantyException("Failed to retrieve results in postprocess", e);
		}
		return result;
	}

	/**
	 * Task to retrieve the data
	 */
	static class FetchOtherLookupMetaDataAttributesTask extends BaseSqlTask {

		FetchOtherLookupMetaDataAttributesTask(SessionInfo si) {
			super(si);
		}

		/**
		 * make the fetch call
		 * @return  BaseFieldHolder an instance of BaseFieldHolder
		 */
		protected Object doExecute(Connection dbx) throws WarrantyException {
			LookupAttributeMetaDataReader reader = new LookupAttributeMetaDataReader(getSQLUtil(), dbx);
			// Takes no data type, unlike the data-type variant, and does not override
			// assignInfoMapForSecurity.
			BaseFieldHolder holder = reader.fetchOtherLookupMetaDataAttributes();
			return holder;
		}
	}
}
