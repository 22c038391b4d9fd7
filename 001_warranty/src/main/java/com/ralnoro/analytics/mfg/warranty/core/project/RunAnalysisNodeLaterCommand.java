package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisBatchType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Command for marking all analysis nodes provided with the 'Later' batch type.
 */
public class RunAnalysisNodeLaterCommand extends BaseCommand {
	// the task
	private RunAnalysisNodeLaterTask _task;

	/**
	 * Construct.
	 * 
	 * @param si           the session
	 * @param projectId    the project ID
	 * @param analNodeIds  the analysis node IDs to update
	 */
	public RunAnalysisNodeLaterCommand(SessionInfo si, ID projectId, Collection analNodeIds) {
		super(si);
		_task = new RunAnalysisNodeLaterTask(si, projectId, analNodeIds);
	}

	@Override
	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(1);
		tasks.add(_task);
		// The only task is handed over and the field is cleared, so preprocess is meant to run
		// once.
		_task = null;
		return tasks;
	}

	/**
	 * The SQL task for marking the provided analysis nodes as later.
	 */
	static class RunAnalysisNodeLaterTask extends BaseSqlTask {
		private ID _projectId;
		private Collection _analNodeIds;

		/**
		 * Construct.
		 * 
		 * @param si          the session
		 * @param projectId   the project ID
		 * @param analNodeIds the analysis nodes to update
		 */
		public RunAnalysisNodeLaterTask(SessionInfo si, ID projectId, Collection analNodeIds) {
			super(si);

			if (projectId == null || !IDHelper.isProjectId(projectId)) {
				throw new IllegalArgumentException("invalid projectId: " + projectId);
			}
			if (analNodeIds == null) {
				throw new IllegalArgumentException("null analNodeIds");
			}

			// Each element must be an ID of type ANALYSIS_NODE; a non-ID element fails the cast
			// with ClassCastException. An empty collection passes, and the writer is then called
			// with no nodes.
			Iterator itr = analNodeIds.iterator();
			while (itr.hasNext()) {
				ID id = (ID) itr.next();
				if (!ProjectNodeType.ANALYSIS_NODE.equals(IDHelper.getProjectNodeTypeFromProjectNodeId(id))) {
					throw new IllegalArgumentException("invalid analysis node ID: " + id);
				}
			}

			_projectId = projectId;
			// The collection is kept as given, not copied, so it is checked only here; elements
			// added later are never validated.
			_analNodeIds = analNodeIds;
		}

		protected Object doExecute(Connection dbx) throws WarrantyException {
			ProjectNodeWriter nodeWriter = new ProjectNodeWriter(getSQLUtil(), dbx);
			// All listed nodes are set to LATER in one writer call on this connection.
			nodeWriter.updateStatusOfAnalysisNodes(_projectId, _analNodeIds, AnalysisBatchType.LATER);
			return null;
		}
	}
}
