/*
 * Queues one SQL task that reads the header of a single run group through TeradataReader, then
 * returns whatever the job holds under itcSqlResult. The run group id given to the constructor is
 * read by the inner task when it executes; the command holds no other state.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.teradata;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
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
 * Command to read the header of a run group.
 */
public class FetchTeradataRunGroupHeaderCommand extends BaseCommand
{
	private ID _runGroupId = null;

	public FetchTeradataRunGroupHeaderCommand(SessionInfo si, ID runGroupId)
	{
		super(si);
		_runGroupId = runGroupId;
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
			// The value is returned as a plain Object, and any exception raised while reading it
			// from the job becomes a WarrantyException.
			objToReturn = job.getInterTaskResult("itcSqlResult");
			return objToReturn;
		}
		catch (Exception e)
		{
			throw new WarrantyException("Failed to retrieve results from job", e);
		}
	}

	/**
	 * Despite its name, this task reads a single run group header, not a list; it is non-static so
	 * that it can reach _runGroupId.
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
			// A null _runGroupId is passed on unchanged; this class does not check it.
			return reader.readRunGroupHeader(_runGroupId);
		}
	}
}
