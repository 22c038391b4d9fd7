/*
 * Carries input-field members, the tree of groups they are shown in and their data type. Each
 * setter stores the object it is given directly, with no copy and no null check.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataType;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;

import java.io.Serializable;
import java.util.List;

/**
 * Input fields (members) together with the tree of groups they are shown in.
 */
public class BaseFieldHolder implements Serializable {
	private static final long serialVersionUID = 16448L;

	private DataType _dataType;
	private Tree _groups;
	private List _members;

	public void setDataType(DataType dataType) {
		_dataType = dataType;
	}

	public Tree getGroups() {
		return _groups;
	}

	public void setGroups(Tree groups) {
		_groups = groups;
	}

	/**
	 * This is null until setMembers is called. It returns the stored list itself, so the caller's
	 * later changes show here.
	 */
	public List getMembers() {
		return _members;
	}

	public void setMembers(List members) {
		_members = members;
	}
}
