package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIAnalysisWriter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAnalysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves an EI analysis and updates its recordage in the run group table if necessary
 */
public class PersistEIAnalysisCommand extends BaseCommand
{
	/**
	 * Each task field is handed to the job once in preprocess and then cleared. A null field means
	 * that task is not queued.
	 */
	private PersistEIAnalysisTask _taskPersistAnalysis;
	private InvokeUpdateRunGroupStoredProcTask _taskUpdateRunGroup;
	private NewModelMetadataStpTask _newModelMetadataTask;

	/**
	 * Constructor
	 * @param si session info identifying the user and locale
	 * @param anal the EI analysis to save
	 */
	public PersistEIAnalysisCommand(SessionInfo si, EIAnalysis anal)
	{
		super(si);
		_taskPersistAnalysis = new PersistEIAnalysisTask(si, anal, null);
		// This line is reached only after line 40 has rejected a null analysis or id. Only this
		// constructor queues the run group update.
		_taskUpdateRunGroup = new InvokeUpdateRunGroupStoredProcTask(si, anal.getAnalysisId().getInternalRep());
	}

	/**
	 * Constructor
	 * @param si session info identifying the user and locale
	 * @param anal the EI analysis to save
	 * @param dataSelectionId data selection to copy for the analysis
	 */
	public PersistEIAnalysisCommand(SessionInfo si, EIAnalysis anal, ID dataSelectionId)
	{
		super(si);
		_taskPersistAnalysis = new PersistEIAnalysisTask(si, anal, dataSelectionId);
		// This constructor never queues the run group update. It adds the new-model metadata step
		// only for NEWMODEL analyses.
		if (EIType.isEIType(anal.getAnalysisType(), EIType.NEWMODEL))
		{
			_newModelMetadataTask = new NewModelMetadataStpTask(si, anal.getAnalysisId(), NewModelMetadataStpTaskOperation.ADD);
		}
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected List preprocess() throws WarrantyException
	{
		// The persist step is listed first, ahead of the run group and metadata steps that use the
		// same analysis id.
		ArrayList tasks = new ArrayList(2);
		tasks.add(_taskPersistAnalysis);
		// preprocess is expected to run once per command. After it runs, all task fields are null.
		_taskPersistAnalysis = null;
		if (_taskUpdateRunGroup != null)
		{
			tasks.add(_taskUpdateRunGroup);
			_taskUpdateRunGroup = null;
		}
		if (_newModelMetadataTask != null)
		{
			tasks.add(_newModelMetadataTask);
			_newModelMetadataTask = null;
		}
		return tasks;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected Object postprocess(JobInterface job) throws WarrantyException
	{
		List results = null;
		try
		{
			// The command's result is the list the job's tasks stored under this key.
			// PersistEIAnalysisTask.doExecute always returns null.
			results = (List) job.getInterTaskResult("itcWarrantyLogErrors");
		}
		catch (QueuingException e)
		{
			throw new WarrantyException("Failed to retrieve results in postprocess", e);
		}
		return results;
	}

	/**
	 * Task for persisting the analysis
	 */
	static class PersistEIAnalysisTask extends BaseSqlTask
	{
		private EIAnalysis _anal;
		private ID _dataSelectionId;

		/**
		 * Constructor
		 * @param si session info identifying the user and locale
		 * @param anal the EI analysis to save
		 * @param dataSelectionId data selection id to copy for the analysis, null if no data filter will be added
		 */
		public PersistEIAnalysisTask(SessionInfo si, EIAnalysis anal, ID dataSelectionId)
		{
			super(si);
			// A missing id is rejected here because the command also builds its run group and
			// metadata tasks from that id.
			if ((anal == null) || (anal.getAnalysisId() == null))
			{
				throw new IllegalArgumentException("null analysis or id:"+anal);
			}
			_anal = anal;
			_dataSelectionId = dataSelectionId;
		}

		/**
		 * Requests that the info map be assigned for security checks
		 * @return true
		 */
		public boolean assignInfoMapForSecurity() { return true; }
		
		/** 
		 * {@inheritDoc}
		 */
		@Override
		protected Object doExecute(Connection dbx) throws WarrantyException
		{
			// With a data selection, the source filter is copied into the EI workspace. The
			// analysis then refers to the copy, not to the source selection.
			if (_dataSelectionId != null)
			{
				//get data filter we were passed
				DataFilterReader filterReader = new DataFilterReader(getSQLUtil(), dbx);
				DataFilter source = filterReader.readDataFilter(_dataSelectionId);

				//copy to the EI Wkspace
				DataFilterWriter filterWriter = new DataFilterWriter(getSQLUtil(), dbx);
				ID eiwsDSId = filterWriter.copyDataFilter(source, WorkspaceFlag.EI_WORKSPACE, false, new ArrayList(0), false);
				_anal.setDataFilterId(eiwsDSId);
			}

			//then save the new EI Analysis record
			EIAnalysisWriter writer = new EIAnalysisWriter(getSQLUtil(), dbx);
			// This is written after setDataFilterId, so the saved record carries the copied filter
			// id.
			writer.persistAnalysis(_anal);
			return null;
		}
	}

}
