package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;

/**
 * A category that input field values are grouped under. Categories are equal when their IDs are.
 */
public class InputFieldValueCategory implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final ID _id;
	private final String _label;

	public InputFieldValueCategory(ID id, String label) {
		_id = id;
		_label = label;
	}

	public ID getId() {
		return _id;
	}

	public String getLabel() {
		return _label;
	}

	public boolean equals(Object o) {
		return o instanceof InputFieldValueCategory && InputField.same(_id, ((InputFieldValueCategory) o)._id);
	}

	public int hashCode() {
		return _id == null ? 0 : _id.hashCode();
	}
}
