/*
 * Adds a report's analysis to a project as a new data node with the analysis copy beneath it. The
 * job runs CopyAnalysisDefinitionTask first, which leaves an array of the original analysis id and
 * the copied Analysis as an inter-task result; AddReportToProjectTask reads that array, duplicates
 * the copy's data filter into the project workspace, and persists both nodes. The task keeps the
 * new data node id and a result context in its own fields, which postprocess and
 * getCopyAnalysisResultContext read back after the job has run.
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.analysis.CopyAnalysisDefinitionTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterWriter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AutoUpdateType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.DataNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Add a new record of the analysis to the project.
 * The record of the analysis is contained in the wrapper instance of Report. 
 * A new data node is created for the copied data selection, and the analysis
 * copy is persisted as its child.
 */
public class AddReportToProjectCommand extends BaseCommand
{
	private CopyAnalysisDefinitionTask _copyAnalDefTask;
	
	private AddReportToProjectTask _addReportToProjectTask;

	/**
	 * Constructor.
	 * 
	 * @param si Session info
	 * @param projId Project id.
	 * @param report The report wrapper object of the analysis.
	 */
	public AddReportToProjectCommand(SessionInfo si, ID projId, Report report)
	{
		super(si);
		
		_copyAnalDefTask = new CopyAnalysisDefinitionTask(
				si, report.getAnalysis(), WorkspaceFlag.PROJECT_WORKSPACE_DN, false);
		// The task constructor validates the project id and the report, so bad arguments throw
		// IllegalArgumentException while the command is being built.
		_addReportToProjectTask  = new AddReportToProjectTask(si, projId, report);
	}

	/**
	 * Copy the analysis definition and add the copy to the project.
	 */
	@Override
	protected List preprocess() throws WarrantyException
	{
		ArrayList tasks = new ArrayList(3);
		tasks.add(_copyAnalDefTask);
		// The command drops its own reference once the task is queued, because nothing later in
		// the command reads it.
		_copyAnalDefTask = null;
		
		// This task must follow the copy task, because it reads the inter-task result that the
		// copy task leaves under its class name.
		tasks.add(_addReportToProjectTask);
		
		return tasks;
	}

	/**
	 * The id of the new data node is the result of this command.
	 */
	@Override
	protected Object postprocess(JobInterface job) throws WarrantyException
	{
		// The task field is still null if the task never ran.
		return _addReportToProjectTask._newDataNodeId;
	}

	protected AddReportCopyAnalysisResultContext getCopyAnalysisResultContext()
	{
		// This returns null until AddReportToProjectTask.doExecute has completed.
		return _addReportToProjectTask._context;
	}
	
	static class AddReportToProjectTask extends BaseSqlTask
	{
		private ID _projectId;
		private Report _report;
		private ID _newDataNodeId;
		private AddReportCopyAnalysisResultContext _context;
		
		public AddReportToProjectTask(SessionInfo si, ID projId, Report report)
		{
			super(si);
			
			if (projId == null || !IDHelper.isProjectId(projId))
			{
				throw new IllegalArgumentException("invalid projectId: " + projId);
			}
			if (report == null)
				throw new IllegalArgumentException("null report");
			
			_projectId = projId;
			_report = report;
			
		}

		
		public boolean assignInfoMapForSecurity()
		{
			return true;
		}

		@Override
		protected Object doExecute(Connection dbx) 
			throws WarrantyException, QueuingException
		{
			// The result is looked up by the copy task's class name and needs at least two
			// elements, the original id at index 0 and the Analysis copy at index 1; a missing or
			// shorter array is rejected.
			Object[] interTaskResult = (Object[])getInterTaskResult(CopyAnalysisDefinitionTask.class.getName());
			if (interTaskResult == null || interTaskResult.length < 2)
			{
				throw new IllegalArgumentException("invalid interTaskResult array: " + interTaskResult);
			}
			
			ID origAnalysisId = ((ID)interTaskResult[0]);
			Analysis analysisCopy = (Analysis) interTaskResult[1];
			// The copy must already have an analysis id and a data filter id, because both feed
			// the filter copy and the context below.
			if (analysisCopy == null || analysisCopy.getAnalysisId() == null || analysisCopy.getDataFilterId() == null)
				throw new IllegalArgumentException("invalid analysisCopy inter-task result: " + analysisCopy);

			DataFilterReader filterReader = new DataFilterReader(getSQLUtil(), dbx);
			DataFilter f = filterReader.readDataFilter(analysisCopy.getDataFilterId());

			DataFilterWriter filterWriter = new DataFilterWriter(getSQLUtil(), dbx);
			// The analysis copy's filter is copied again into the project workspace, so the new
			// node owns a separate selection rather than the one the copy task produced.
			ID filterCopyId = filterWriter.copyDataFilter(f, WorkspaceFlag.PROJECT_WORKSPACE_DN, false, new ArrayList(0), false);
			// Auto-update is turned off and its counter reset to 0 for the project copy.
			analysisCopy.setAutoUpdateType(AutoUpdateType.NONE);
			analysisCopy.setAutoUpdateCounter(0);
			// From here the copy points at the project-workspace filter, so the context below
			// records filterCopyId as its data filter id.
			analysisCopy.setDataFilterId(filterCopyId);
			
			// The arguments are node id, project id, name and parent id; the node id is null until
			// it is persisted, and the parent is null, so the data node has no parent node.
			DataNode dataNode = new DataNode(null, _projectId, null, null);
			dataNode.setDataFilterId(filterCopyId);
			dataNode.setName(f.getName());
			ProjectNodeWriter writer = new ProjectNodeWriter(getSQLUtil(), dbx);

			// The data node is persisted first because its new id is the parent id of the analysis
			// node.
			_newDataNodeId = writer.persistProjectNode(dataNode);

			// The analysis node takes the report's name, not the name of the analysis or the
			// filter.
			AnalysisNode analNode = new AnalysisNode(null, _projectId, _newDataNodeId, _report.getName());
			analNode.setAnalysis(analysisCopy);
			ID newAnalNodeId = writer.persistProjectNode(analNode);
			
			// Example: a user adding a report owned by someone else gets true, and a user adding
			// their own report gets false.
			boolean copyFilterSubset = !(getSessionInfo().getUserIdentity().equals(_report.getOwner()));
			_context = new AddReportCopyAnalysisResultContext(
					origAnalysisId,
					analysisCopy.getAnalysisId(),
					analysisCopy.getDataFilterId(),
					copyFilterSubset,
					_projectId,
					newAnalNodeId,
					_newDataNodeId);

			// Nothing is passed on as an inter-task result; the command reads its results from
			// this task's fields.
			return null;
		}
	}
}
