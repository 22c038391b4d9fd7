/* Stand-in for the vendor platform's OLAP member name value (see README, "Stand-ins"). */
package com.ralnoro.models;

import com.ralnoro.util.LocalizableString;

import java.io.Serializable;
import java.util.Locale;

/** An OLAP member given by its unique name, with its label per locale. */
public class OLAPMemberName implements Serializable {
	private static final long serialVersionUID = 1L;
	private String _uniqueName;
	private final LocalizableString _labels = new LocalizableString();

	public String getUniqueName() {
		return _uniqueName;
	}

	public void setUniqueName(String uniqueName) {
		_uniqueName = uniqueName;
	}

	public String getLabel(Locale locale) {
		return _labels.getText(locale);
	}

	public void setLabel(String label, Locale locale) {
		_labels.setText(label, locale);
	}

	public boolean equals(Object o) {
		return o instanceof OLAPMemberName && java.util.Objects.equals(((OLAPMemberName) o)._uniqueName, _uniqueName);
	}

	public int hashCode() {
		return java.util.Objects.hashCode(_uniqueName);
	}

	public String toString() {
		return _uniqueName;
	}
}
