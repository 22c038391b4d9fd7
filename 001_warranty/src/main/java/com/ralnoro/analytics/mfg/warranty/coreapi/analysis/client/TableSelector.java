package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;

/**
 * A choice of table of a paged table view, by the variable it shows, with the number of rows and
 * a message.
 */
public class TableSelector implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final ID _variableId;
	private final String _variableLabel;
	private final int _numRows;
	private final boolean _selected;
	private final boolean _enabled;
	private final String _message;

	public TableSelector(ID variableId, String variableLabel, int numRows, boolean selected, boolean enabled, String message) {
		_variableId = variableId;
		_variableLabel = variableLabel;
		_numRows = numRows;
		_selected = selected;
		_enabled = enabled;
		_message = message;
	}

	public ID getVariableId() {
		return _variableId;
	}

	public String getVariableLabel() {
		return _variableLabel;
	}

	public int getNumRows() {
		return _numRows;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public String getMessage() {
		return _message;
	}
}
