/*
 * Saves a data node's selection under a new name through a job whose save-as task comes from a
 * subclass. The tasks run in this order: the save-as task, a create smart object meta task, a
 * delete smart object meta task, and a CopyFilterSubsetTask except in stub-out mode. The save-as
 * task fills two sets with filter smart object info and publishes them under the class names of
 * the two meta tasks. It also publishes a Boolean under a shared key, which the copy task uses as
 * its run condition.
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.filter.CopyFilterSubsetTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.TaskMetaCreateContentSmartObject;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.TaskMetaDeleteContentSmartObject;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Save the data selection of a data node with a new name.
 * The save-as task collects the created and deleted filter subset smart object
 * information, which the following tasks persist; the filter subset copy task
 * only runs when requested by the save-as task.
 */
public abstract class BaseSaveDataNodeAsCommand extends BaseCommand
{
    /**
     * This key links the Boolean written by the save-as task to the run-condition name set on
     * CopyFilterSubsetTask, so the two must stay the same.
     */
    private static final String ITCPARAMNAME_RUN_COPY_FILTERSUBSET_STP_TASK = "BaseSaveDataNodeAsCommand.runCopyFilterSubsetStpTask";
    private BaseSaveDataNodeAsTask _saveAsTask;

	@SuppressWarnings ("unchecked")
	public BaseSaveDataNodeAsCommand (SessionInfo si)
	{
		super(si);
	}
	
	@Override
    @SuppressWarnings ("unchecked")
	protected List preprocess() throws WarrantyException
	{
    	ArrayList tasks = new ArrayList();
    	
    	// The subclass factory is called once for each preprocess, so each job gets its own
    	// save-as task.
    	_saveAsTask = getSaveAsTask();
    	tasks.add(_saveAsTask);
        // The meta tasks are built with no data here; the save-as task supplies it later as
        // inter-task results under these tasks' class names.
        tasks.add(new TaskMetaCreateContentSmartObject(null, "WarrantyDataSelectionDefinition", null, null, null));
        tasks.add(new TaskMetaDeleteContentSmartObject(null, "WarrantyDataSelectionDefinition", null, null, null));
        
        // In stub-out mode the copy task is left out, but the save-as task still writes its run
        // flag.
        if (!Configuration.isStubOutModeEnabled()) {
            CopyFilterSubsetTask copyFSTask = new CopyFilterSubsetTask(getSessionInfo());
            copyFSTask.setTaskRunConditionName(BaseSaveDataNodeAsCommand.ITCPARAMNAME_RUN_COPY_FILTERSUBSET_STP_TASK);
            tasks.add(copyFSTask);
        }    	
    	
    	return tasks;
	}

	/**
	 * Report the new resource-id of the copy of the selection
	 */
    @SuppressWarnings ("unchecked")
	@Override
	protected Object postprocess(JobInterface job) throws WarrantyException
	{
    	Object result = null;

        try {
            // A QueuingException from this lookup is wrapped in a WarrantyException, so callers
            // see only WarrantyException.
            result = job.getInterTaskResult("itcSqlResult");
        } catch (QueuingException e) {
            throw new WarrantyException("Failed to retrieve results in postprocess", e);
        }

    	return result;
	}

	protected abstract BaseSaveDataNodeAsTask getSaveAsTask();


    abstract static class BaseSaveDataNodeAsTask extends BaseSqlTask
	{
		BaseSaveDataNodeAsTask (SessionInfo si)
		{
			super(si);
		}		
	
		/**
		 * Persist the new selection definition of the node's data.
		 * Return the id of the saved workspace filter.
		 */
		@SuppressWarnings ("unchecked")
        @Override
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException
		{
		    // Sets are used so that info entries added more than once are stored only once.
		    HashSet createdFilterSmartObjectInfo = new HashSet();
		    HashSet deletedFilterSmartObjectInfo = new HashSet();
			ID wsFilterId = executeSaveAsTask(dbx, createdFilterSmartObjectInfo, deletedFilterSmartObjectInfo);

            insertInterTaskResult(TaskMetaCreateContentSmartObject.class.getName(), createdFilterSmartObjectInfo);
            insertInterTaskResult(TaskMetaDeleteContentSmartObject.class.getName(), deletedFilterSmartObjectInfo);
            // The flag is true only if an earlier step left a result under CopyFilterSubsetTask's
            // class name, for example inside executeSaveAsTask; otherwise the copy task's run
            // condition is false.
            boolean runCopyFilterSubsetTask = (getInterTaskResult(CopyFilterSubsetTask.class.getName()) != null);
            insertInterTaskResult(BaseSaveDataNodeAsCommand.ITCPARAMNAME_RUN_COPY_FILTERSUBSET_STP_TASK, Boolean.valueOf(runCopyFilterSubsetTask));
		    
		    return wsFilterId;
		}
		
		/**
		 * Implementations add to the two collections the smart object info they create and delete,
		 * and return the id of the saved workspace filter.
		 */
		protected abstract ID executeSaveAsTask(Connection dbx, Collection createdFilterSmartObjectInfo, Collection deletedFilterSmartObjectInfo) 
				throws WarrantyException, QueuingException;
		
	}


}
