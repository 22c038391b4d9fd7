package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;

import java.io.Serializable;

/**
 * A new data selection together with the attribute input fields it can be edited with.
 */
public class DataSelectionHolder implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final DataSelection _dataSelection;
	private final InputFieldHolder _inputFieldHolder;

	public DataSelectionHolder(DataSelection dataSelection, InputFieldHolder inputFieldHolder) {
		_dataSelection = dataSelection;
		_inputFieldHolder = inputFieldHolder;
	}

	public DataSelection getDataSelection() {
		return _dataSelection;
	}

	public InputFieldHolder getInputFieldHolder() {
		return _inputFieldHolder;
	}
}
