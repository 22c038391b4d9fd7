/* Stand-in for the vendor platform's string helpers (see README, "Stand-ins"). */
package com.ralnoro.util;

/** String helpers. */
public final class Strings {
	private Strings() {
	}

	/**
	 * Replaces every occurrence of target that lies within the characters start..end (inclusive)
	 * of s by replacement; text outside the range is kept.
	 */
	public static String replace(String s, int start, int end, String target, String replacement) {
		if (s == null || target == null || target.isEmpty() || start > end || start >= s.length())
			return s;
		int from = Math.max(0, start), to = Math.min(s.length(), end + 1);
		return s.substring(0, from) + s.substring(from, to).replace(target, replacement == null ? "" : replacement)
				+ s.substring(to);
	}
}
