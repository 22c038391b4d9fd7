package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.filter.CopyFilterSubsetTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;

import java.sql.Connection;
import java.util.Collection;

/**
 * Save the source Data Node analysis as a new analysis filter.
 */
public class SaveDataNodeAsSimpleFilterCommand extends BaseSaveDataNodeAsCommand {
	// the task
	private SaveDataNodeAsSimpleFilterTask _task;

	/**
	 * Construct.
	 * 
	 * @param si                    the session
	 * @param projectId             the parent project ID
	 * @param dataNodeId            the node to save as
	 * @param simpleFilterName      the new filter name
	 * @param productSelectionName  the new product selection name
	 * @param eventSelectionName    the new event selection name
	 */
	public SaveDataNodeAsSimpleFilterCommand(SessionInfo si, ID projectId, ID dataNodeId, String simpleFilterName, String productSelectionName, String eventSelectionName) {
		super(si);
		_task = new SaveDataNodeAsSimpleFilterTask(si, projectId, dataNodeId, simpleFilterName, productSelectionName, eventSelectionName);
	}
	
	// javadoc inherited
	protected BaseSaveDataNodeAsTask getSaveAsTask() {
		// The task reference is kept rather than cleared, so this returns the same task on every
		// call.
		return _task;
	}

	/**
	 * The SQL task for saving the data node as a simple filter.
	 */
	static class SaveDataNodeAsSimpleFilterTask extends BaseSaveDataNodeAsCommand.BaseSaveDataNodeAsTask {
		private ID _projectId;
		private ID _dataNodeId;
		private String _simpleFilterName;
		private String _productSelectionName;
		private String _eventSelectionName;

		/**
		 * Construct.
		 * 
		 * @param si                    the session
		 * @param projectId             the parent project ID
		 * @param dataNodeId            the node to save as
		 * @param simpleFilterName      the new filter name
		 * @param productSelectionName  the new product selection name
		 * @param eventSelectionName    the new event selection name
		 */
		public SaveDataNodeAsSimpleFilterTask(SessionInfo si, ID projectId, ID dataNodeId, String simpleFilterName, String productSelectionName, String eventSelectionName) {
			super(si);
	
			// The project ID must pass isProjectId, and the node ID must decode to a DATA_NODE
			// type.
			if (projectId == null || !IDHelper.isProjectId(projectId)) {
				throw new IllegalArgumentException("invalid projectId: " + projectId);
			}
	
			if (dataNodeId == null || !ProjectNodeType.DATA_NODE.equals(IDHelper.getProjectNodeTypeFromProjectNodeId(dataNodeId))) {
				throw new IllegalArgumentException("invalid dataNodeId: " + dataNodeId);
			}
			
			// The three names are checked only for null; empty strings are accepted.
			if (simpleFilterName == null) {
				throw new IllegalArgumentException("null simpleFilterName");
			}
			
			if (productSelectionName == null) {
				throw new IllegalArgumentException("null productSelectionName");
			}
			
			if (eventSelectionName == null) {
				throw new IllegalArgumentException("null eventSelectionName");
			}
	
			_projectId = projectId;
			_dataNodeId = dataNodeId;
			_simpleFilterName = simpleFilterName;
			_productSelectionName = productSelectionName;
			_eventSelectionName = eventSelectionName;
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
			// This single writer call creates the simple filter together with its product and
			// event selections.
			ID[] filterIds = writer.saveDataNodeAsSimpleFilter(_projectId, _dataNodeId, _simpleFilterName, _productSelectionName, _eventSelectionName, createdFilterSmartObjectInfo, deletedFilterSmartObjectInfo);

			// pull out the filter Ids (filter, product, event), set the filter ID in the returned result

			// save the new simple filter ID and selection Ids
			if (filterIds == null || filterIds.length != 3 || filterIds[0] == null) {
				// Any other shape fails the task: a null array, a length other than 3, or no
				// filter ID. A null selection ID alone is allowed.
				throw new WarrantyException("saveDataNodeAsSimpleFilter returned invalid result: " + filterIds);
			}
			
			// The selection IDs are published for CopyFilterSubsetTask, in product, event order,
			// only when both are present. If either is null, nothing is stored under that key.
			if (filterIds[1] != null && filterIds[2] != null) {
				insertInterTaskResult(CopyFilterSubsetTask.class.getName(), new ID[] {filterIds[1], filterIds[2]});
			}
			
			// Only the simple filter ID is returned; the selection IDs reach later tasks through
			// the inter-task result.
			return filterIds[0];
		}
	}
}
