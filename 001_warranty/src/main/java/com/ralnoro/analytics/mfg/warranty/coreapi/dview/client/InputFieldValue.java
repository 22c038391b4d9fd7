package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import java.io.Serializable;

/**
 * A value of an input field: the actual value and the label shown for it, optionally a category
 * and, for data type values, the data type group, name and detail. Values are equal when their
 * actual values are.
 */
public class InputFieldValue implements Serializable {
	private static final long serialVersionUID = 16448L;

	private Object _actualValue;
	private String _label;
	private InputFieldValueCategory _category;
	private String _dataTypeGroup;
	private String _dataTypeName;
	private String _dataTypeDetail;

	public InputFieldValue(Object actualValue, String label) {
		_actualValue = actualValue;
		_label = label;
	}

	public InputFieldValue(Object actualValue, String label, InputFieldValueCategory category) {
		this(actualValue, label);
		_category = category;
	}

	public Object getActualValue() {
		return _actualValue;
	}

	public void setActualValue(Object actualValue) {
		_actualValue = actualValue;
	}

	/** The label shown for the value; the actual value's text when there is none. */
	public String getLabel() {
		return _label != null ? _label : (_actualValue == null ? null : _actualValue.toString());
	}

	public void setLabel(String label) {
		_label = label;
	}

	public InputFieldValueCategory getCategory() {
		return _category;
	}

	public void setCatetory(InputFieldValueCategory category) {
		_category = category;
	}

	public void setAdditionalAttributes(String dataTypeGroup, String dataTypeName, String dataTypeDetail) {
		_dataTypeGroup = dataTypeGroup;
		_dataTypeName = dataTypeName;
		_dataTypeDetail = dataTypeDetail;
	}

	public String getDataTypeDetail() {
		return _dataTypeDetail;
	}

	/**
	 * False when this value is the given invalid one: the same actual value, or for character
	 * fields the same text ignoring case and surrounding blanks, or the same label.
	 */
	public boolean isValid(boolean isCharacter, Object invalidActualValue, String invalidLabel) {
		if (InputField.same(_actualValue, invalidActualValue)) {
			return false;
		}
		if (isCharacter && _actualValue != null && invalidActualValue != null
			&& _actualValue.toString().trim().equalsIgnoreCase(invalidActualValue.toString().trim())) {
			return false;
		}
		return invalidLabel == null || !invalidLabel.equals(_label);
	}

	public boolean equals(Object o) {
		return o instanceof InputFieldValue && InputField.same(_actualValue, ((InputFieldValue) o)._actualValue);
	}

	public int hashCode() {
		return _actualValue == null ? 0 : _actualValue.hashCode();
	}

	public String toString() {
		return getLabel();
	}
}
