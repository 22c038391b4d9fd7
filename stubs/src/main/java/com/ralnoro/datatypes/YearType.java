/* Stand-in for the vendor platform's year prompt data type (see README, "Stand-ins"). */
package com.ralnoro.datatypes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Year values. */
public class YearType extends DateType {
	private static final long serialVersionUID = 1L;

	String format(Date date, Locale locale) {
		return new SimpleDateFormat("yyyy", locale).format(date);
	}
}
