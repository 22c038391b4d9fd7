/*
 * Serializable record of one variable kept with a subsetting data selection: the selection's ID,
 * the variable name, and its data type with detail. All fields are final, given to the constructor
 * and only read afterwards.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;

/**
 * A variable stored with a subsetting data selection, with its data type and detail.
 */
public class SubsetDataTypeOption implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final ID _dataSelectionId;
	private final String _variableName;
	private final String _dataType;
	private final String _dataTypeDetail;

	/**
	 * No argument is checked, so nulls are stored as given.
	 */
	public SubsetDataTypeOption(ID dataSelectionId, String variableName, String dataType, String dataTypeDetail) {
		_dataSelectionId = dataSelectionId;
		_variableName = variableName;
		_dataType = dataType;
		_dataTypeDetail = dataTypeDetail;
	}

	public ID getDataSelectionId() {
		return _dataSelectionId;
	}

	public String getVariableName() {
		return _variableName;
	}

	public String getDataType() {
		return _dataType;
	}

	public String getDataTypeDetail() {
		return _dataTypeDetail;
	}
}
