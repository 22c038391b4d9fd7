package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeDescriptorReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Reset a Data Node.
 */
public class ResetDataNodeCommand extends BaseCommand {
	// the task
	private ResetDataNodeTask _task;

	/**
	 * Construct.
	 * 
	 * @param si                 the session
	 * @param projectId          the parent project ID
	 * @param dataNodeId         the node to reset
	 * @param enhancedDataSource the data source definition
	 */
	public ResetDataNodeCommand(SessionInfo si, ID projectId, ID dataNodeId, DataSource enhancedDataSource) {
		super(si);
		_task = new ResetDataNodeTask(si, projectId, dataNodeId, enhancedDataSource);
	}

	@Override
	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(1);
		tasks.add(_task);
		// The only task is handed over and the field is cleared, so preprocess is meant to run
		// once; a second call would return a list holding null.
		_task = null;
		return tasks;
	}

	/**
	 * The SQL task for reseting the data node.
	 */
	static class ResetDataNodeTask extends BaseSqlTask {
		private ID _projectId;
		private ID _dataNodeId;
		private DataSource _dataSource;

		/**
		 * Construct.
		 * 
		 * @param si         the session
		 * @param projectId  the parent project ID
		 * @param dataNodeId the node to reset
		 * @param dataSource the data source definition
		 */
		ResetDataNodeTask(SessionInfo si, ID projectId, ID dataNodeId, DataSource dataSource) {
			super(si);

			if (projectId == null) {
				throw new IllegalArgumentException("null projectId");
			}

			// The node ID must be non-null and must decode to a DATA_NODE type; the project ID is
			// only checked for null.
			if (dataNodeId == null
					|| !ProjectNodeType.DATA_NODE.equals(IDHelper.getProjectNodeTypeFromProjectNodeId(dataNodeId))) {
				throw new IllegalArgumentException("invalid dataNodeId: " + dataNodeId);
			}

			_projectId = projectId;
			_dataNodeId = dataNodeId;
			// The data source is stored as passed; null is not rejected here.
			_dataSource = dataSource;
		}

		/**
		 * return true if this query requires a mapping of information to be checked for
		 * security.
		 */
		public boolean assignInfoMapForSecurity() {
			return true;
		}

		protected Object doExecute(Connection dbx) throws WarrantyException {
			ProjectNodeDescriptorReader pndReader = new ProjectNodeDescriptorReader(getSQLUtil(), dbx);
			// This check runs on the same connection as the reset and before it, within the same
			// task.
			pndReader.isProjectNodeUpdating(_projectId, _dataNodeId, true);

			ProjectNodeWriter writer = new ProjectNodeWriter(getSQLUtil(), dbx);
			// The writer gets a new empty list as its last argument.
			writer.resetDataNode(_projectId, _dataNodeId, _dataSource, new ArrayList(0));
			return null;
		}
	}
}
