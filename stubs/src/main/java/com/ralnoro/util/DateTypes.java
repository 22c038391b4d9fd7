/* Stand-in for the vendor platform's date period types (see README, "Stand-ins"). */
package com.ralnoro.util;

import java.io.Serializable;
import java.util.Calendar;

/**
 * The kinds of period a {@link DatePeriod} spans. Each constant knows the calendar field
 * that a period of its kind is truncated to and advanced by.
 */
public final class DateTypes implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final DateTypes DATE = new DateTypes("DATE", Calendar.DAY_OF_MONTH, 1);
	public static final DateTypes TIME = new DateTypes("TIME", Calendar.SECOND, 1);
	public static final DateTypes TIMESTAMP = new DateTypes("TIMESTAMP", Calendar.SECOND, 1);
	public static final DateTypes WEEK = new DateTypes("WEEK", Calendar.WEEK_OF_YEAR, 1);
	public static final DateTypes MONTH = new DateTypes("MONTH", Calendar.MONTH, 1);
	public static final DateTypes QUARTER = new DateTypes("QUARTER", Calendar.MONTH, 3);
	public static final DateTypes YEAR = new DateTypes("YEAR", Calendar.YEAR, 1);

	private final String _name;
	final int _field;
	final int _amount;

	private DateTypes(String name, int field, int amount) {
		_name = name;
		_field = field;
		_amount = amount;
	}

	private Object readResolve() {
		for (DateTypes t : new DateTypes[] { DATE, TIME, TIMESTAMP, WEEK, MONTH, QUARTER, YEAR })
			if (t._name.equals(_name))
				return t;
		return this;
	}

	public String toString() {
		return _name;
	}
}
