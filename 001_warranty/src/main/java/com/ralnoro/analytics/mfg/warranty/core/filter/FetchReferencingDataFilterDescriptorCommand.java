package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterDescriptorReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterDescriptor;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Command to fetch a list of the DataFilterDescriptors that 
 * reference a given DataFilterDescriptor specified by ID.
 * 
 */
public class FetchReferencingDataFilterDescriptorCommand extends BaseCommand {
	/**
	 * The task is built in the constructor, so a bad filter ID fails when the command is created,
	 * not when the job runs.
	 */
	private FetchReferencingDataFilterDescriptorTask _task;

	/**
	 * Creates a FetchReferencingDataFilterDescriptorCommand
	 * 
	 * @param si The SessionInfo for the client
	 * @param dataFilterId The ID of the DataFilterDescriptor under test
	 */
	public FetchReferencingDataFilterDescriptorCommand(SessionInfo si, ID dataFilterId) {
		super(si);
		_task = new FetchReferencingDataFilterDescriptorTask(si, dataFilterId);
	}

	
	/**
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#preprocess()
	 */
	protected List preprocess() throws WarrantyException {
		ArrayList taskList = new ArrayList(1);
		// The field is kept after queuing, so each call to preprocess queues the same task
		// instance.
		taskList.add(_task);
		return taskList;
	}

	/**
	 * Gets the referencing data filter descriptors collection.
	 * @return the Collection of DataFilterDescriptor objects that reference
	 * 			the one referenced by the dataFilterId param
	 */
	protected Object postprocess(JobInterface job) throws WarrantyException {
		Object result = null;
		try {
			// The task keeps the default result name, so its collection is read under
			// itcSqlResult.
			result = job.getInterTaskResult("itcSqlResult");
		} catch (QueuingException qe) {
			throw new WarrantyException("Failed to retrieve results in postprocess", qe);
		}
		return result;
	}

	static class FetchReferencingDataFilterDescriptorTask extends BaseSqlTask
	{
		private ID _dataFilterId = null;

		public FetchReferencingDataFilterDescriptorTask(SessionInfo si, ID dataFilterId) {
			super(si);
			// Rejects a null ID and any ID that IDHelper cannot map to a data filter type. The
			// message includes the ID.
			if(dataFilterId == null || IDHelper.getDataFilterTypeFromFilterId(dataFilterId) == null) {
				throw(new IllegalArgumentException("dataFilterId is not for a recognized data filter type: " + dataFilterId));
			}
			_dataFilterId = dataFilterId;
		}
		
		protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
			DataFilterDescriptorReader filterReader = new DataFilterDescriptorReader(getSQLUtil(), dbx);
			DataFilterDescriptor descriptor = filterReader.readDataFilterDescriptor(_dataFilterId);
			Collection referencing = null;
			if(descriptor != null) {
				referencing = filterReader.referencedBy(descriptor);
				// The collection is also stored under this class name for later tasks, but only
				// when the descriptor exists.
				insertInterTaskResult(FetchReferencingDataFilterDescriptorTask.class.getName(), referencing);
			}
			else { // the referenced data filter descriptor was not found -- return an empty list
				// A missing descriptor yields an empty list, not null or an error, and nothing is
				// stored under the class name.
				referencing = new ArrayList(0);
			}
			return referencing;
		}
	}
}
