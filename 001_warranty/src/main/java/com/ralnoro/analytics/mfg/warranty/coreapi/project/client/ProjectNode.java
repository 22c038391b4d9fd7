/*
 * Base of the project node types. It stores the ids and name that every node shares and leaves
 * getNodeType to subclasses such as DataNode and AnalysisNode. The project id is fixed at
 * construction, while the node id, parent id and name have setters.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;

/**
 * A node of a project: its id, project, parent node and name.
 */
public abstract class ProjectNode implements Serializable {
	private static final long serialVersionUID = 16448L;

	private ID _nodeId;
	private ID _projectId;
	private ID _parentId;
	private String _name;

	protected ProjectNode(ID nodeId, ID projectId, ID parentId, String name) {
		_nodeId = nodeId;
		_projectId = projectId;
		_parentId = parentId;
		_name = name;
	}

	/**
	 * DataNode answers DATA_NODE and AnalysisNode answers ANALYSIS_NODE.
	 */
	public abstract ProjectNodeType getNodeType();

	public ID getNodeId() {
		return _nodeId;
	}

	public void setNodeId(ID nodeId) {
		_nodeId = nodeId;
	}

	public ID getProjectId() {
		return _projectId;
	}

	public ID getParentId() {
		return _parentId;
	}

	/**
	 * Writes the same field that getParentId reads, despite the difference in names.
	 */
	public void setParentNodeId(ID parentId) {
		_parentId = parentId;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String toString() {
		return _name;
	}
}
