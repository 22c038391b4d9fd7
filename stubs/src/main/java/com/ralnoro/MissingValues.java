/* Stand-in for the vendor platform's missing values (., ._, .A-.Z and the blank character missing value) (see README, "Stand-ins"). */
package com.ralnoro;

import java.io.Serializable;

/**
 * The special missing values of the data server. Index 0 is the blank character missing
 * value, 1 the numeric dot, 2 the underscore missing value and 3..28 the letters .A to .Z.
 * Each value is a singleton, so identity comparison works.
 */
public final class MissingValues implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final MissingValues[] VALUES = new MissingValues[29];
	static {
		VALUES[0] = new MissingValues(0, "");
		VALUES[1] = new MissingValues(1, ".");
		VALUES[2] = new MissingValues(2, "._");
		for (int i = 0; i < 26; i++)
			VALUES[3 + i] = new MissingValues(3 + i, "." + (char) ('A' + i));
	}
	/** The blank character missing value. */
	public static final MissingValues _BLANK_ = VALUES[0];
	/** The numeric missing value ".". */
	public static final MissingValues Dot = VALUES[1];

	private final int _index;
	private final String _text;

	private MissingValues(int index, String text) {
		_index = index;
		_text = text;
	}

	/** Returns the missing value with the given index (0 blank, 1 dot, 2 underscore, 3.. A..Z). */
	public static MissingValues get(int index) {
		if (index < 0 || index >= VALUES.length)
			throw new IllegalArgumentException("No missing value with index " + index);
		return VALUES[index];
	}

	/** Returns the text that stands for the value in a query: ' ' for blank, else .X. */
	public static String toQueryString(MissingValues value) {
		if (value == null)
			return null;
		return value == _BLANK_ ? "' '" : value._text;
	}

	private Object readResolve() {
		return VALUES[_index];
	}

	public String toString() {
		return _text;
	}
}
