/* Stand-in for the vendor platform's numeric prompt data type (see README, "Stand-ins"). */
package com.ralnoro.datatypes;

import java.sql.Types;
import java.text.NumberFormat;
import java.util.Locale;

/** Numeric values, shown with the locale's number format. */
public class DoubleType extends AbstractDataType {
	private static final long serialVersionUID = 1L;
	public static final DoubleType DEFAULT_INSTANCE = new DoubleType();

	public DoubleType() {
		super(Types.DOUBLE);
	}

	String displayOne(Object value, Locale locale) {
		if (!(value instanceof Number))
			return value.toString();
		NumberFormat f = NumberFormat.getNumberInstance(locale);
		f.setMaximumFractionDigits(15);
		return f.format(((Number) value).doubleValue());
	}
}
