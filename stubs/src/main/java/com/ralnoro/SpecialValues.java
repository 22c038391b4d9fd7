/* Stand-in for the vendor platform's special prompt value ALL (see README, "Stand-ins"). */
package com.ralnoro;

import java.io.Serializable;

/** Special prompt values: ALL selects every value. Each value is a singleton. */
public final class SpecialValues implements Serializable {
	private static final long serialVersionUID = 1L;
	/** Stands for "all values". */
	public static final SpecialValues ALL = new SpecialValues("_ALL_");

	private final String _name;

	private SpecialValues(String name) {
		_name = name;
	}

	private Object readResolve() {
		return ALL;
	}

	public String toString() {
		return _name;
	}
}
