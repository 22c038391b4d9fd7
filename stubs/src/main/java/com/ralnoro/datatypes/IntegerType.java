/* Stand-in for the vendor platform's integer prompt data type (see README, "Stand-ins"). */
package com.ralnoro.datatypes;

import java.sql.Types;
import java.text.NumberFormat;
import java.util.Locale;

/** Whole-number values, shown with the locale's grouping. */
public class IntegerType extends AbstractDataType {
	private static final long serialVersionUID = 1L;
	public static final IntegerType DEFAULT_INSTANCE = new IntegerType();

	public IntegerType() {
		super(Types.INTEGER);
	}

	String displayOne(Object value, Locale locale) {
		return value instanceof Number ? NumberFormat.getIntegerInstance(locale).format(((Number) value).longValue())
				: value.toString();
	}
}
