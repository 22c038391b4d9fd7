package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;

/**
 * Describes a node of a project tree: ids, position, type, name, state, batch type, and the
 * definition (data filter or analysis) it holds. Descriptors are equal when their node ids are.
 */
public class ProjectNodeDescriptor implements Serializable {
	private static final long serialVersionUID = 16448L;

	/** Node id of the root of every project tree. */
	public static final ID ROOT_ID = new ID("ROOT");

	private ID _nodeId;
	private ID _projectId;
	private ID _parentId;
	private int _seqNo;
	private ProjectNodeType _nodeType;
	private String _name;
	private ProjectNodeStatus _status;
	private AnalysisBatchType _batchType;
	private ID _definitionId;
	private Object _definitionType;
	private boolean _subsetting;
	private boolean _subsetted;
	private boolean _hasFilterData;
	private boolean _autoUpdateEnabled;

	public ProjectNodeDescriptor(ID nodeId, ID projectId, ID parentId, int seqNo, ProjectNodeType nodeType,
			String name, ProjectNodeStatus status, AnalysisBatchType batchType, ID definitionId,
			Object definitionType, boolean subsetting, boolean subsetted, boolean hasFilterData) {
		_nodeId = nodeId;
		_projectId = projectId;
		_parentId = parentId;
		_seqNo = seqNo;
		_nodeType = nodeType;
		_name = name;
		_status = status;
		_batchType = batchType;
		_definitionId = definitionId;
		_definitionType = definitionType;
		_subsetting = subsetting;
		_subsetted = subsetted;
		_hasFilterData = hasFilterData;
	}

	public ID getNodeId() {
		return _nodeId;
	}

	public ID getProjectId() {
		return _projectId;
	}

	public ID getParentId() {
		return _parentId;
	}

	public ProjectNodeType getNodeType() {
		return _nodeType;
	}

	public String getName() {
		return _name;
	}

	public ProjectNodeStatus getStatus() {
		return _status;
	}

	/**
	 * The id of the data filter (data nodes) or analysis (analysis nodes).
	 */
	public ID getDefinitionId() {
		return _definitionId;
	}

	/**
	 * The data filter type (data nodes) or analysis type (analysis nodes).
	 */
	public Object getDefinitionType() {
		return _definitionType;
	}

	public void setDefinitiionType(Object definitionType) {
		_definitionType = definitionType;
	}

	public boolean isSubsetted() {
		return _subsetted;
	}

	public void setAutoUpdateEnabled(boolean enabled) {
		_autoUpdateEnabled = enabled;
	}

	public boolean equals(Object o) {
		return o instanceof ProjectNodeDescriptor && _nodeId != null && _nodeId.equals(((ProjectNodeDescriptor) o)._nodeId);
	}

	public int hashCode() {
		return _nodeId == null ? 0 : _nodeId.hashCode();
	}

	public String toString() {
		return _name;
	}
}
