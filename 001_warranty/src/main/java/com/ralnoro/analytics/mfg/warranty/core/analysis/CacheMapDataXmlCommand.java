package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

/**
 * Command that reads map data from the SAS catalog.
 */
public class CacheMapDataXmlCommand extends BaseCommand {
	
	/**
	 * Id of the single map to retrieve, or null for all maps
	 */
	private ID _mapDataCacheId = null;
	/**
	 * Constructs a command that retrieves all map data.
	 * 
	 * @param si SessionInfo object
	 */
	public CacheMapDataXmlCommand(SessionInfo si) {
		// A null id means the task reads every map listed in the meta entry.
		this(si, null);
	}
	/**
	 * Constructs a command that retrieves map data for only one particular map,
	 * or for all maps if the id is null.
	 * @param si SessionInfo object data
	 * @param mapDataCacheId the id of the map to retrieve, can be null
	 */
	public CacheMapDataXmlCommand(SessionInfo si,  
		ID mapDataCacheId) {
		super(si);
		_mapDataCacheId = mapDataCacheId;
	}

	/**
	 * Creates the task that reads the map data from the SAS catalog.
	 *  @return List<TaskInterface> object containing the tasks.
	 */
	protected List<TaskInterface> preprocess() throws WarrantyException {
		
		// Capacity of one because this command always queues exactly one task.
		List<TaskInterface> tasks = new ArrayList<TaskInterface>(1);

		
		tasks.add(
				new CacheMapDataXmlFromSASCatalogTask(getSessionInfo(), _mapDataCacheId) );
		
		return(tasks);
	}

	protected Object postprocess(JobInterface job) throws WarrantyException {
		Object result = null;
		try {
			// The job result is looked up under the name "itcSASCatalog". A queuing failure is
			// rethrown as a WarrantyException, so callers only have to handle that type.
			result = job.getInterTaskResult("itcSASCatalog");
		}
		catch(QueuingException ex) {
			// throw a new exception wrapping the given one
			
			throw(new WarrantyException(
				"Failed to retrieve results in postprocess", ex));
		}
		
		return result;
	}
}
