/*
 * Describes a group that input fields are shown in: its ID, parent group ID, display sequence,
 * name and the kind of children it holds. Every field is final, so a group never changes after
 * construction. Equality and hashing use the ID alone, so groups with equal IDs match in sets and
 * maps whatever their other fields hold.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;

/**
 * A group input fields are shown in, placed under a parent group, with what kind of children it
 * holds. Groups are equal when their IDs are.
 */
public class InputFieldGroup implements Cloneable, Serializable {
	private static final long serialVersionUID = 16448L;

	private final ID _id;
	private final ID _parentId;
	private final int _seqNo;
	private final String _name;
	private final InputFieldGroupChildType _childType;

	public InputFieldGroup(ID id, ID parentId, int seqNo, String name, InputFieldGroupChildType childType) {
		_id = id;
		_parentId = parentId;
		_seqNo = seqNo;
		_name = name;
		_childType = childType;
	}

	public ID getId() {
		return _id;
	}

	public ID getParentId() {
		return _parentId;
	}

	public int getSeqNo() {
		return _seqNo;
	}

	public String getName() {
		return _name;
	}

	public InputFieldGroupChildType getChildType() {
		return _childType;
	}

	/**
	 * A shallow copy; the copy shares the ID, name and child type objects with the original.
	 */
	public Object clone() {
		try {
			return super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public boolean equals(Object o) {
		// InputField.same treats two null IDs as equal, so two groups without an ID are equal.
		return o instanceof InputFieldGroup && InputField.same(_id, ((InputFieldGroup) o)._id);
	}

	public int hashCode() {
		// Consistent with equals: the hash of the ID, or 0 for a null ID.
		return _id == null ? 0 : _id.hashCode();
	}

	public String toString() {
		return _name;
	}
}
