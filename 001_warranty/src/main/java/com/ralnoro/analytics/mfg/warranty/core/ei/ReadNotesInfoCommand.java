package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIWorkspaceReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads Notes of an Alert for EI Analysis
 */
public class ReadNotesInfoCommand extends BaseCommand
{
	private ReadAlertNotesTask _taskReadNotes;
	/**
	 * ReadAlertNotesTask is an inner class that reads this field, and its constructor also assigns
	 * it with the same value.
	 */
	private EIType _eiType;
	private ID _runGroupId;
	private ID _alertId;

	/**
	 * Constructor
	 * @param si session info identifying the user and locale
	 * @param eiType EI type of the run group
	 * @param runGroupId id of the run group
	 * @param alertId id of the alert whose notes are read
	 */
	public ReadNotesInfoCommand(SessionInfo si, EIType eiType, ID runGroupId, ID alertId)
	{
		super(si);
		_taskReadNotes = new ReadAlertNotesTask(si, eiType, runGroupId, alertId);
		_eiType = eiType;
		_runGroupId = runGroupId;
		_alertId = alertId;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected List<TaskInterface> preprocess() throws WarrantyException
	{
		ArrayList<TaskInterface> tasks = new ArrayList<TaskInterface>();
		tasks.add(_taskReadNotes);
		_taskReadNotes = null;
		return tasks;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected Object postprocess(JobInterface job) throws WarrantyException
	{
		List eiNotes = null;
		try 
		{
			// This list is what ReadAlertNotesTask stored under itcAlertNotes. If that task
			// failed, it set an execution error instead of storing the list.
			eiNotes = (List) job.getInterTaskResult("itcAlertNotes");
		} 
		catch (Exception e) 
		{
			throw new WarrantyException("Failed to retrieve EI Notes from alert " + _alertId + " in run group " + _runGroupId);
		}
		return eiNotes;
	}


	/**
	 * Task for reading EI Alert Notes
	 */
	class ReadAlertNotesTask extends BaseSqlTask
	{
		private ID _runGroupId = null;
		private ID _alertId = null;
		private String _userUniqueName = null;

		/**
		 * Constructor
		 * @param sessionIfc session info identifying the user and locale
		 * @param eiType EI type of the run group
		 * @param runGroupId id of the run group
		 * @param alertId id of the alert to get info about
		 */
		public ReadAlertNotesTask(SessionInfo sessionIfc, EIType eiType, ID runGroupId, ID alertId)
		{
			super(sessionIfc);
			_eiType = eiType;
			_runGroupId = runGroupId;
			_alertId = alertId;
			// The user's internal name is captured at construction and passed to the reader along
			// with the ids.
			_userUniqueName = sessionIfc.getUserIdentity().getInternalRep();
		}

		/** 
		 * {@inheritDoc}
		 */
		@Override
		public Object doExecute(Connection connIfc)
		{
			// This method always returns null. Notes reach the caller through the inter-task
			// result, and failures go through setExecutionError rather than being thrown.
			Object value = null;
			try
			{
				EIWorkspaceReader reader = new EIWorkspaceReader(getSQLUtil(), getJdbcConnection());
				List alertNotes = reader.getAlertNotes(_eiType, _runGroupId, _alertId, _userUniqueName);
				insertInterTaskResult("itcAlertNotes", alertNotes);
			} catch (Exception e)
			{
				Throwable t = new WarrantyException(ErrorCode.SQL_ERROR, "Problem updating alert status: "+ _alertId.getInternalRep(), e);
				setExecutionError(t);
			}
			return value;
		}
	}
}
