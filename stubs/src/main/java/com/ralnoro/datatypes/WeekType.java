/* Stand-in for the vendor platform's week prompt data type (see README, "Stand-ins"). */
package com.ralnoro.datatypes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Week values, shown as week number and year, e.g. W05 2004. */
public class WeekType extends DateType {
	private static final long serialVersionUID = 1L;

	String format(Date date, Locale locale) {
		return new SimpleDateFormat("'W'ww YYYY", locale).format(date);
	}
}
