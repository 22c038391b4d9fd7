/*
 * Queues a single SQL task that reads one run group's hierarchy tree through TeradataReader and
 * returns the result from the job. The constructor's flag decides whether the current user's
 * identity is passed to the read. postprocess hands back the job's inter-task result stored under
 * itcSqlResult without further processing.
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
 * This command reads a Teradata hierarchy tree
 */
public class FetchTeradataHierarchyCommand extends BaseCommand
{
	private ID _runGroupId;
	private boolean _isUsersView;

	public FetchTeradataHierarchyCommand(SessionInfo si, ID runGroupId, boolean isUsersView)
	{
		super(si);
		_runGroupId = runGroupId;
		_isUsersView = isUsersView;
	}

	@Override
	protected List preprocess() throws WarrantyException
	{
		List tasks = new ArrayList();
		tasks.add(new ReadTeradataHierarchyIdForRunGroupTask(getSessionInfo()));
		return tasks;
	}

	@Override
	protected Object postprocess(JobInterface job) throws WarrantyException
	{
		Object objToReturn = null;

		try
		{
			// Returns the value the job holds under this key without casting it; any error during
			// the lookup is rewrapped below.
			objToReturn = job.getInterTaskResult("itcSqlResult");
			return objToReturn;
		}
		catch (Exception e)
		{
			throw new WarrantyException("Failed to retrieve results from job", e);
		}
	}

	/**
	 * Inner class so that doExecute can read the outer command's run group id and flag.
	 */
	class ReadTeradataHierarchyIdForRunGroupTask extends BaseSqlTask
	{
		public ReadTeradataHierarchyIdForRunGroupTask(SessionInfo si)
		{
			super(si, 6);
		}

		@Override
		protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException
		{
			TeradataReader reader = new TeradataReader(new SQLUtil(getSessionInfo(), this), dbx);
			// When _isUsersView is false the user argument is null, so no user id is passed to
			// getRunGroupHierarchyTree.
			return reader.getRunGroupHierarchyTree(_runGroupId, _isUsersView ? getSessionInfo()
				.getUserIdentity().getInternalRep() : null);
		}
	}
}
