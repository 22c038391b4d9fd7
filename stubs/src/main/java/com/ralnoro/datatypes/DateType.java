/* Stand-in for the vendor platform's date prompt data type (see README, "Stand-ins"). */
package com.ralnoro.datatypes;

import com.ralnoro.util.DatePeriod;

import java.sql.Types;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/** Date values (dates or date periods), shown in the locale's medium date form. */
public class DateType extends AbstractDataType {
	private static final long serialVersionUID = 1L;

	public DateType() {
		super(Types.DATE);
	}

	String displayOne(Object value, Locale locale) {
		Date d = value instanceof DatePeriod ? ((DatePeriod) value).getStartOfPeriod()
				: value instanceof Date ? (Date) value : null;
		return d == null ? value.toString() : format(d, locale);
	}

	String format(Date date, Locale locale) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date);
	}
}
