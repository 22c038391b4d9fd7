/*
 * Holds the input fields that were validated, together with a map from each invalid field to its
 * invalid value; hasInvalidFields reports whether that map has any entries.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Input fields after validation, with the invalid ones mapped to their invalid values.
 */
public class ValidatedInputFields implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final List _inputFields;
	private final Map _invalidFieldValues;

	public ValidatedInputFields(List inputFields, Map invalidFieldValues) {
		_inputFields = inputFields;
		// A null map is replaced by an empty HashMap, so the getter and hasInvalidFields never see
		// null.
		_invalidFieldValues = invalidFieldValues == null ? new HashMap() : invalidFieldValues;
	}

	public List getInputFields() {
		return _inputFields;
	}

	public Map getInvalidFieldValues() {
		return _invalidFieldValues;
	}

	public boolean hasInvalidFields() {
		return !_invalidFieldValues.isEmpty();
	}
}
