/*
 * Carries one node of the preference store as a mutable serializable bean. It holds the node id,
 * the parent id, the name and path, the pending action code and the node's PreferenceProperty
 * list, plus audit fields. With no constructor, every field starts as null or 0, and an action of
 * 0 matches none of the codes 1 to 3.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.preferences.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A node of the preference store, with its properties and the pending action (1 create,
 * 2 update, 3 delete).
 */
public class PreferenceNode implements Serializable {
	private static final long serialVersionUID = 16448L;

	private ID _nodeId;
	private ID _parentNodeId;
	private String _nodeName;
	private String _nodePath;
	private int _action;
	/**
	 * Held by reference: the setter stores the caller's list and the getter hands the same list
	 * back, so edits made on either side are shared.
	 */
	private List _preferenceProperties;
	private UserIdentity _createdBy;
	private Date _createdDate;
	private UserIdentity _updatedBy;
	private Date _updatedDate;

	public ID getNodeId() {
		return _nodeId;
	}

	public void setNodeId(ID nodeId) {
		_nodeId = nodeId;
	}

	public ID getParentNodeId() {
		return _parentNodeId;
	}

	public void setParentNodeId(ID parentNodeId) {
		_parentNodeId = parentNodeId;
	}

	public String getNodeName() {
		return _nodeName;
	}

	public void setNodeName(String nodeName) {
		_nodeName = nodeName;
	}

	public String getNodePath() {
		return _nodePath;
	}

	public void setNodePath(String nodePath) {
		_nodePath = nodePath;
	}

	public int getAction() {
		return _action;
	}

	/**
	 * Takes any int without checking it against 1, 2 or 3.
	 */
	public void setAction(int action) {
		_action = action;
	}

	/**
	 * The PreferenceProperty list.
	 */
	public List getPreferenceProperties() {
		return _preferenceProperties;
	}

	public void setPreferenceProperties(List properties) {
		_preferenceProperties = properties;
	}

	/**
	 * The created and updated fields have setters but no getters in this class, so they can be
	 * written but not read back through it.
	 */
	public void setCreatedBy(UserIdentity createdBy) {
		_createdBy = createdBy;
	}

	public void setCreatedDate(Date createdDate) {
		_createdDate = createdDate;
	}

	public void setUpdatedBy(UserIdentity updatedBy) {
		_updatedBy = updatedBy;
	}

	public void setUpdatedDate(Date updatedDate) {
		_updatedDate = updatedDate;
	}
}
