package com.ralnoro.analytics.mfg.warranty.core.table;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.table.SmartFilterBuilder;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Command class that wraps a task for building a smart filter.
 */
public class SmartFilterBuilderCommand 
	extends BaseCommand
{
	private SmartFilterBuilderTask _task;
	
    /**
     * Constructs a new instance of SmartFilterBuilderCommand.
     * 
     * @param si session information bean
     * @param smartFilter conditions to be processed
     * @param serverType server id to which this command must be applied
     * 
     * @throws IllegalArgumentException if smartFilter is null
     */
	public SmartFilterBuilderCommand(SessionInfo si, List smartFilter, int serverType)
	{
	    super(si);
	    // The null check happens in the task constructor, so a null smartFilter fails when the
	    // command is created.
	    _task = new SmartFilterBuilderTask(si, smartFilter, serverType);
	}
	
	/**
	 * {@inheritDoc}
	 */
    protected List preprocess()
    	throws WarrantyException
    {
		ArrayList tasks = new ArrayList(1);
    	tasks.add(_task);
		// The task reference is dropped once it is handed off. A second call would therefore add a
		// null task, so each command runs only once.
		_task = null;
    	return tasks;
    }

	 /**
	  * Returns the built smart filter.
	  * 
	  * {@inheritDoc}
	  */
	 protected Object postprocess(JobInterface job) 
	 	throws WarrantyException
	 {
	 	try
	 	{
	 		// This key must match SmartFilterBuilderTask.getResultName. The value stored under it
	 		// is the list returned from doExecute.
	 		return job.getInterTaskResult("itcParamTableMetadata");
	 	}
	 	catch (QueuingException e)
	 	{
	 		throw new WarrantyException("Failed to retrieve results in postprocess", e);
	 	}
	 }
	
	private class SmartFilterBuilderTask extends BaseSqlTask
	{
		private List _smartFilter;
		
	    public SmartFilterBuilderTask(SessionInfo si, List smartFilter, int serverType)
	    {
	        super(si, serverType);
	        if (smartFilter == null) throw new IllegalArgumentException("null smartFilter");
			_smartFilter = smartFilter;        
	    }
	    
        public String getResultName()
        {
        	// This must stay equal to the key read in postprocess.
        	return "itcParamTableMetadata";
        }
	      
	    /**
		 * {@inheritDoc}
		 */
		protected Object doExecute(Connection dbx) 
			throws WarrantyException
		{
			SmartFilterBuilder  sfb = new SmartFilterBuilder(getSQLUtil(), dbx);
			sfb.build(_smartFilter);
			// The caller's own list object is returned, so any changes build makes to it are
			// visible to the caller.
			return _smartFilter;
		}
	}

}
