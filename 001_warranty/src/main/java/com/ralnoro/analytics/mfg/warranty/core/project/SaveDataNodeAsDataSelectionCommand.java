package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;

import java.sql.Connection;
import java.util.Collection;

/**
 * Save data node as a data selection
 */
public class SaveDataNodeAsDataSelectionCommand extends BaseSaveDataNodeAsCommand {
	// the task
	private SaveDataNodeAsDataSelectionTask _task;

	/**
	 * Construct.
	 * 
	 * @param si                 the session
	 * @param projectId          the parent project ID
	 * @param dataNodeId         the node to save as
	 * @param filterName         the new filter name
	 * @param dataSelectionType  the type of the new filter
	 */
	public SaveDataNodeAsDataSelectionCommand(SessionInfo si, ID projectId, ID dataNodeId, String filterName, DataSelectionType dataSelectionType) {
		super(si);
		_task = new SaveDataNodeAsDataSelectionTask(si, projectId, dataNodeId, filterName, dataSelectionType);
	}
	
	// javadoc inherited
	protected BaseSaveDataNodeAsTask getSaveAsTask() {
		// The task reference is kept rather than cleared, so this can return the same task on
		// every call.
		return _task;
	}

	/**
	 * The SQL task for saving the data node as a data selection.
	 */
	static class SaveDataNodeAsDataSelectionTask extends BaseSaveDataNodeAsCommand.BaseSaveDataNodeAsTask {
		private ID _projectId;
		private ID _dataNodeId;
		private String _filterName;
		private DataSelectionType _dataSelectionType;

		/**
		 * Construct.
		 * 
		 * @param si                 the session
		 * @param projectId          the parent project ID
		 * @param dataNodeId         the node to save as
		 * @param filterName         the new filter name
		 * @param dataSelectionType  the type of the new filter
		 */
		public SaveDataNodeAsDataSelectionTask(SessionInfo si, ID projectId, ID dataNodeId, String filterName, DataSelectionType dataSelectionType) {
			super(si);
	
			// The project ID must pass isProjectId, and the node ID must decode to a DATA_NODE
			// type.
			if (projectId == null || !IDHelper.isProjectId(projectId)) {
				throw new IllegalArgumentException("invalid projectId: " + projectId);
			}
	
			if (dataNodeId == null || !ProjectNodeType.DATA_NODE.equals(IDHelper.getProjectNodeTypeFromProjectNodeId(dataNodeId))) {
				throw new IllegalArgumentException("invalid dataNodeId: " + dataNodeId);
			}
			
			// Only null is rejected; an empty name is accepted and passed to the writer.
			if (filterName == null) {
				throw new IllegalArgumentException("null filterName");
			}
			
			if (dataSelectionType == null) {
				throw new IllegalArgumentException("null dataSelectionType");
			}
	
			_projectId = projectId;
			_dataNodeId = dataNodeId;
			_filterName = filterName;
			_dataSelectionType = dataSelectionType;
		}
	
		/**
		 * return true if this query requires a mapping of information to be checked for security.
		 */
		public boolean assignInfoMapForSecurity() {
			return true;
		}
	
		// javadoc inherited
		protected ID executeSaveAsTask(Connection dbx, Collection createdFilterSmartObjectInfo, Collection deletedFilterSmartObjectInfo) throws WarrantyException, QueuingException {
			// The created and deleted smart object collections are handed to the writer unchanged.
			ProjectNodeWriter writer = new ProjectNodeWriter(getSQLUtil(), dbx);
			
			ID wsFilterId;
			// Only PRODUCT creates a product selection. Every other DataSelectionType, including
			// any value added later, creates an event selection.
			if (DataSelectionType.PRODUCT.equals(_dataSelectionType)) {
				wsFilterId = writer.saveDataNodeAsProductSelection(_projectId, _dataNodeId, _filterName, createdFilterSmartObjectInfo, deletedFilterSmartObjectInfo);
			} else {
				wsFilterId = writer.saveDataNodeAsEventSelection(_projectId, _dataNodeId, _filterName, createdFilterSmartObjectInfo, deletedFilterSmartObjectInfo);
			}
			
			// This is the ID of the new selection filter, returned as the writer gives it.
			return wsFilterId;
		}
	}
}
