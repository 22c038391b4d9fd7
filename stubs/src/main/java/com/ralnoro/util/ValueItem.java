/* Stand-in for the vendor platform's label/value pair of a static value list (see README, "Stand-ins"). */
package com.ralnoro.util;

import java.io.Serializable;

/** A value with the label shown for it. */
public class ValueItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Object _label;
	private final Object _value;

	public ValueItem(Object label, Object value) {
		_label = label;
		_value = value;
	}

	public Object getLabel() {
		return _label;
	}

	public Object getValue() {
		return _value;
	}

	public String toString() {
		return String.valueOf(_label != null ? _label : _value);
	}
}
