/* Stand-in for the vendor platform's month prompt data type (see README, "Stand-ins"). */
package com.ralnoro.datatypes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Month values, shown as month and year, e.g. Jan 2004. */
public class MonthType extends DateType {
	private static final long serialVersionUID = 1L;

	String format(Date date, Locale locale) {
		return new SimpleDateFormat("MMM yyyy", locale).format(date);
	}
}
