package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import java.util.Iterator;
import java.util.List;

/**
 * Writes lists of input field values as display text: labels separated by ", ", ranges as
 * "from - to", cut short after a maximum number of values.
 */
public class InputFieldValueStringGenerator {
	/** The number of values shown before a value string is cut short. */
	public static final int MAX_DISPLAY_VALUES = 10;

	private static final String SEPARATOR = ", ";
	private static final String RANGE_SEPARATOR = " - ";

	private InputFieldValueStringGenerator() {
	}

	/**
	 * Appends the values to the buffer. Values are InputFieldValue (their label is used) or plain
	 * values (formatted with the validator when given); with isRange, values are taken in from-to
	 * pairs.
	 *
	 * @param maxValues the number of values to write; negative for MAX_DISPLAY_VALUES
	 * @return true when values were left out
	 */
	public static boolean getValueString(InputFieldType type, InputFieldValidator validator, boolean isRange, List values,
		StringBuffer sb, int maxValues) {
		if (values == null) {
			return false;
		}
		int max = maxValues < 0 ? MAX_DISPLAY_VALUES : maxValues;
		int n = 0;
		for (Iterator it = values.iterator(); it.hasNext();) {
			if (n >= max) {
				return true;
			}
			if (n > 0) {
				sb.append(isRange && n % 2 == 1 ? RANGE_SEPARATOR : SEPARATOR);
			}
			sb.append(text(it.next(), validator));
			n++;
		}
		return false;
	}

	/** All the values as one string, or null for null. */
	public static String appendValueString(InputFieldType type, List values) {
		if (values == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		getValueString(type, null, false, values, sb, Integer.MAX_VALUE);
		return sb.toString();
	}

	private static String text(Object v, InputFieldValidator validator) {
		if (v instanceof InputFieldValue) {
			return String.valueOf(((InputFieldValue) v).getLabel());
		}
		if (v != null && validator != null) {
			try {
				return validator.formatValue(v);
			}
			catch (IllegalArgumentException e) {
				return v.toString();
			}
		}
		return String.valueOf(v);
	}
}
