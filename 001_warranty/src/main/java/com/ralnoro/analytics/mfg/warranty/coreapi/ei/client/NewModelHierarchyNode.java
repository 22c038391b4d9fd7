package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;

/**
 * A node of the product hierarchy of a New Model run group. A node built from the run group id
 * alone stands for the whole run group.
 */
public class NewModelHierarchyNode implements Serializable {
	private static final long serialVersionUID = 16448L;

	private ID _runGroupId;
	private ID _nodeId;
	private String _label;

	public NewModelHierarchyNode(ID runGroupId) {
		this(runGroupId, null, null);
	}

	public NewModelHierarchyNode(ID runGroupId, ID nodeId, String label) {
		_runGroupId = runGroupId;
		_nodeId = nodeId;
		_label = label;
	}

	public ID getRunGroupId() {
		return _runGroupId;
	}

	public ID getNodeId() {
		return _nodeId;
	}

	public String getLabel() {
		return _label;
	}

	public String toString() {
		return _label;
	}
}
