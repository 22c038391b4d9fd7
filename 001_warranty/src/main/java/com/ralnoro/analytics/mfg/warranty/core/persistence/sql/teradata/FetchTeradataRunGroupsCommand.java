/*
 * Queues one SQL task that reads run groups through TeradataReader and returns the job's result
 * stored under itcSqlResult. The two constructors choose the input: the one-argument form leaves
 * the id list null, and the other keeps the given list. The inner task passes whichever value is
 * held to readRunGroups.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.teradata;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Command to read the run groups for current user.
 */
public class FetchTeradataRunGroupsCommand extends BaseCommand
{
	/**
	 * Stays null unless the list constructor is used; the list is kept by reference, so the task
	 * sees any change the caller makes to it before the task runs.
	 */
	private List _runGroupIds = null;

	public FetchTeradataRunGroupsCommand(SessionInfo si)
	{
		super(si);
	}

	/**
	 * Constructor for specific run group ids
	 * @param si
	 * @param runGroupIds
	 */
    public FetchTeradataRunGroupsCommand(SessionInfo si, List runGroupIds)
    {
        super(si);
        _runGroupIds = runGroupIds;
    }

	@Override
	protected List preprocess() throws WarrantyException
	{
		List tasks = new ArrayList();
		tasks.add(new ReadTeradataRunGroupsTask(getSessionInfo()));
		return tasks;
	}

	@Override
	protected Object postprocess(JobInterface job) throws WarrantyException
	{
		Object objToReturn = null;

		try
		{
			// Returns the job value as is; errors during the lookup are rewrapped as
			// WarrantyException.
			objToReturn = job.getInterTaskResult("itcSqlResult");
			return objToReturn;
		}
		catch (Exception e)
		{
			throw new WarrantyException("Failed to retrieve results from job", e);
		}
	}

	/**
	 * Inner class so that doExecute can read _runGroupIds from the enclosing command.
	 */
	class ReadTeradataRunGroupsTask extends BaseSqlTask
	{
		public ReadTeradataRunGroupsTask(SessionInfo si)
		{
			super(si, 6);
		}

		@Override
		protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException
		{
			TeradataReader reader = new TeradataReader(new SQLUtil(getSessionInfo(), this), dbx);
			// No filtering happens here; the null or given list goes straight to readRunGroups.
			return reader.readRunGroups(_runGroupIds);
		}
	}
}
