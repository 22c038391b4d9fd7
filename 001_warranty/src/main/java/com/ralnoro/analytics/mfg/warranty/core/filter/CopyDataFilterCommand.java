/*
 * Builds the task list for copying a data filter: a CopyDataFilterTask, plus a smart-object
 * creation task when the copy targets the filter workspace. After the job has run, postprocess
 * returns whatever is stored under itcSqlResult.
 */
package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.TaskMetaCreateContentSmartObject;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;

import java.util.ArrayList;
import java.util.List;

public class CopyDataFilterCommand extends BaseCommand
{
	
	private CopyDataFilterTask _task;
	private WorkspaceFlag _wsFlag;
	
	public CopyDataFilterCommand(SessionInfo si, DataFilter f, WorkspaceFlag wsFlag, String forceName)
	{
		super(si);
		_task = new CopyDataFilterTask(si, f, wsFlag, forceName);
		_wsFlag = wsFlag;
	}
	
	protected List preprocess() throws WarrantyException
	{
		ArrayList tasks = new ArrayList(3);
		tasks.add(_task);

		// Only copies into the filter workspace get the extra task. It runs after the copy task,
		// which stores the new smart-object info under this task class's name.
		if(WorkspaceFlag.FILTER_WORKSPACE.equals(_wsFlag))
			tasks.add(new TaskMetaCreateContentSmartObject(null, "WarrantyDataSelectionDefinition", null, null, null));

		// The command drops its reference once the task has been handed over in the list.
		_task = null;
		
		return tasks;
	}
	
	/**
	 * Retrieve the SQL result of the job.
	 * @param job The job to get the result for.
	 * @return The SQL result, or null if there is none.
	 */
	protected Object postprocess(JobInterface job) throws WarrantyException
	{
		Object result = null;
		try
		{
			result = job.getInterTaskResult("itcSqlResult");
		}
		catch(QueuingException e)
		{
			throw new WarrantyException("Failed to retrieve results in postprocess", e);
		}
		return result;
	}
}
