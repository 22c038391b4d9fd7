package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;

import java.sql.Connection;
import java.util.Collection;

/**
 * Save the source Data Node analysis as a new subsetting analysis filter.
 */
public class SaveDataNodeAsSubsettingFilterCommand extends BaseSaveDataNodeAsCommand {
	// the task
	private SaveDataNodeAsSubsettingFilterTask _task;

	/**
	 * Construct.
	 * 
	 * @param si                       the session
	 * @param projectId                the parent project ID
	 * @param dataNodeId               the node to save as
	 * @param subsettingFilterName     the new filter name
	 */
	public SaveDataNodeAsSubsettingFilterCommand(SessionInfo si, ID projectId, ID dataNodeId, String subsettingFilterName) {
		super(si);
		_task = new SaveDataNodeAsSubsettingFilterTask(si, projectId, dataNodeId, subsettingFilterName);
	}
	
	// javadoc inherited
	protected BaseSaveDataNodeAsTask getSaveAsTask() {
		// The task reference is kept rather than cleared, so this returns the same task on every
		// call.
		return _task;
	}

	/**
	 * The SQL task for saving the data node as a subsetting filter.
	 */
	static class SaveDataNodeAsSubsettingFilterTask extends BaseSaveDataNodeAsCommand.BaseSaveDataNodeAsTask {
		private ID _projectId;
		private ID _dataNodeId;
		private String _subsettingFilterName;

		/**
		 * Construct.
		 * 
		 * @param si                       the session
		 * @param projectId                the parent project ID
		 * @param dataNodeId               the node to save as
		 * @param subsettingFilterName     the new filter name
		 */
		public SaveDataNodeAsSubsettingFilterTask(SessionInfo si, ID projectId, ID dataNodeId, String subsettingFilterName) {
			super(si);
	
			// The project ID must pass isProjectId, and the node ID must decode to a DATA_NODE
			// type.
			if (projectId == null || !IDHelper.isProjectId(projectId)) {
				throw new IllegalArgumentException("invalid projectId: " + projectId);
			}
	
			if (dataNodeId == null || !ProjectNodeType.DATA_NODE.equals(IDHelper.getProjectNodeTypeFromProjectNodeId(dataNodeId))) {
				throw new IllegalArgumentException("invalid dataNodeId: " + dataNodeId);
			}
			
			// Only null is rejected; an empty name is accepted.
			if (subsettingFilterName == null) {
				throw new IllegalArgumentException("null subsettingFilterName");
			}
			
			_projectId = projectId;
			_dataNodeId = dataNodeId;
			_subsettingFilterName = subsettingFilterName;
		}
	
		/**
		 * return true if this query requires a mapping of information to be checked for security.
		 */
		public boolean assignInfoMapForSecurity() {
			return true;
		}
	
		// javadoc inherited
		protected ID executeSaveAsTask(Connection dbx, Collection createdFilterSmartObjectInfo, Collection deletedFilterSmartObjectInfo) throws WarrantyException, QueuingException {
			ProjectNodeWriter writer = new ProjectNodeWriter(getSQLUtil(), dbx);
			// The created and deleted smart object collections are handed to the writer unchanged.
			ID wsFilterId = writer.saveDataNodeAsSubsettingFilter(_projectId, _dataNodeId, _subsettingFilterName,
					createdFilterSmartObjectInfo, deletedFilterSmartObjectInfo);
			
			// The ID is returned as the writer gives it, without a null check.
			return wsFilterId;
		}
	}
}
