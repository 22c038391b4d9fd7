/*
 * Holds one filter variable's ID, input field type, informat and format strings and logical
 * operator, all set by the constructor and read through getters, in a form that can be serialized.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.LogicalOperator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;

import java.io.Serializable;

/**
 * A variable a data selection attribute filters on, with its input type, informat/format and the
 * logical operator applied to the attribute's values.
 */
public class DataSelectionVariable implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final ID _id;
	private final InputFieldType _type;
	private final String _sasInformat;
	private final String _sasFormat;
	private LogicalOperator _operator;

	public DataSelectionVariable(ID id, InputFieldType type, String sasInformat, String sasFormat, LogicalOperator operator) {
		_id = id;
		_type = type;
		_sasInformat = sasInformat;
		_sasFormat = sasFormat;
		_operator = operator;
	}

	public ID getId() {
		return _id;
	}

	public InputFieldType getType() {
		return _type;
	}

	public String getSasInformat() {
		return _sasInformat;
	}

	public String getSasFormat() {
		return _sasFormat;
	}

	public LogicalOperator getOperator() {
		return _operator;
	}

	/**
	 * Equality rests on the ID alone, so two variables with one ID but different types or formats
	 * are equal; a variable whose ID is null equals nothing, not even itself.
	 */
	public boolean equals(Object o) {
		return o instanceof DataSelectionVariable && _id != null && _id.equals(((DataSelectionVariable) o)._id);
	}

	/**
	 * A null ID hashes to 0, and equal IDs give equal hashes, as equals requires.
	 */
	public int hashCode() {
		return _id == null ? 0 : _id.hashCode();
	}
}
