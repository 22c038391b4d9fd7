package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import java.io.Serializable;

/**
 * The macro that supplies an input field's possible values when it has no lookup table.
 */
public class InputFieldValueMacro implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final String _source;

	public InputFieldValueMacro(String source) {
		_source = source;
	}
}
