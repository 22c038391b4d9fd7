/* Stand-in for the vendor platform's general helpers (see README, "Stand-ins"). */
package com.ralnoro.util;

/** General helpers. */
public final class Util {
	private Util() {
	}

	/** True when a and b differ: null-safe negation of equals. */
	public static boolean unequal(Object a, Object b) {
		return a == null ? b != null : !a.equals(b);
	}
}
