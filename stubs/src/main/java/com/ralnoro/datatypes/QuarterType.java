/* Stand-in for the vendor platform's quarter prompt data type (see README, "Stand-ins"). */
package com.ralnoro.datatypes;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Quarter values, shown as quarter and year, e.g. Q1 2004. */
public class QuarterType extends DateType {
	private static final long serialVersionUID = 1L;

	String format(Date date, Locale locale) {
		Calendar c = Calendar.getInstance(locale);
		c.setTime(date);
		return "Q" + (c.get(Calendar.MONTH) / 3 + 1) + " " + c.get(Calendar.YEAR);
	}
}
