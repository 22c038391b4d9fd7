/* Stand-in for the vendor platform's set of accepted special prompt values (see README, "Stand-ins"). */
package com.ralnoro.util;

import java.io.Serializable;

/** Which special values (missing values, ALL, OTHER) a prompt accepts. */
public class SupportedSpecialValues implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	private boolean _missing;
	private boolean _all;
	private boolean _other;

	public boolean isMissingValuesSupported() {
		return _missing;
	}

	public void setMissingValuesSupported(boolean b) {
		_missing = b;
	}

	public boolean isAllSupported() {
		return _all;
	}

	public void setAllSupported(boolean b) {
		_all = b;
	}

	public boolean isOtherSupported() {
		return _other;
	}

	public void setOtherSupported(boolean b) {
		_other = b;
	}

	public String toString() {
		return "missing=" + _missing + ",all=" + _all + ",other=" + _other;
	}
}
