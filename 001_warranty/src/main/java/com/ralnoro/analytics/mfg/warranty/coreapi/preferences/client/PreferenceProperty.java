/*
 * Carries one name/value entry of a preference node as a serializable bean. The constructor fixes
 * the node id, name and value, and none of these has a setter. The property id, action code and
 * audit fields are set afterwards, so the property id is null until setPropertyId runs and the
 * action is 0 until setAction runs.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.preferences.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;

import java.io.Serializable;
import java.util.Date;

/**
 * A name/value pair of a preference node, with its pending action (1 create, 2 update,
 * 3 delete).
 */
public class PreferenceProperty implements Serializable {
	private static final long serialVersionUID = 16448L;

	private ID _nodeId;
	private ID _propertyId;
	private String _name;
	private String _value;
	/**
	 * Uses the same codes as PreferenceNode's action and is not checked against them.
	 */
	private int _action;
	private UserIdentity _createdBy;
	private Date _createdDate;
	private UserIdentity _updatedBy;
	private Date _updatedDate;

	public PreferenceProperty(ID nodeId, String name, String value) {
		_nodeId = nodeId;
		_name = name;
		_value = value;
	}

	public String getName() {
		return _name;
	}

	public String getValue() {
		return _value;
	}

	public ID getNodeId() {
		return _nodeId;
	}

	public ID getPropertyId() {
		return _propertyId;
	}

	public void setPropertyId(ID propertyId) {
		_propertyId = propertyId;
	}

	public int getAction() {
		return _action;
	}

	public void setAction(int action) {
		_action = action;
	}

	/**
	 * Like the other audit setters, this one has no matching getter in this class.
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
