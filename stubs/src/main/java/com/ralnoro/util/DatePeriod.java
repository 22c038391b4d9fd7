/* Stand-in for the vendor platform's date period (a day, week, month, quarter, year or instant) (see README, "Stand-ins"). */
package com.ralnoro.util;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A period of time of one of the {@link DateTypes} that contains a given date, in a time
 * zone. The period runs from its start (inclusive) to its end (inclusive, the last
 * millisecond of the period).
 */
public class DatePeriod implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Pattern RELATIVE = Pattern.compile(
			"(?i)\\s*(T|TODAY|NOW)\\s*(?:([+-])\\s*(\\d+)\\s*([DWMQY]))?\\s*");
	private static final String[] PATTERNS = { "ddMMMyyyy:HH:mm:ss", "ddMMMyyyy", "yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss" };

	private final Date _date;
	private final TimeZone _timeZone;
	private final Locale _locale;
	private DateTypes _type;

	public DatePeriod(Date date, DateTypes type, TimeZone timeZone, Locale locale) {
		if (date == null)
			throw new IllegalArgumentException("date");
		_date = new Date(date.getTime());
		_type = type == null ? DateTypes.DATE : type;
		_timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;
		_locale = locale == null ? Locale.getDefault() : locale;
	}

	/**
	 * Parses a date period: T, TODAY or NOW optionally followed by +/-n and a unit D, W, M, Q
	 * or Y, or a date in ddMMMyyyy[:HH:mm:ss], ISO yyyy-MM-dd[ HH:mm:ss] or HH:mm:ss form. The
	 * period gets the first of the given types (DATE if none).
	 */
	public static DatePeriod parseDatePeriod(String text, DateTypes[] types, TimeZone timeZone, Locale locale)
			throws ParseException {
		if (text == null)
			throw new ParseException("null", 0);
		DateTypes type = (types != null && types.length > 0 && types[0] != null) ? types[0] : DateTypes.DATE;
		TimeZone tz = timeZone == null ? TimeZone.getDefault() : timeZone;
		Matcher m = RELATIVE.matcher(text);
		if (m.matches()) {
			Calendar cal = Calendar.getInstance(tz, locale == null ? Locale.getDefault() : locale);
			if (m.group(2) != null) {
				int n = Integer.parseInt(m.group(3)) * ("-".equals(m.group(2)) ? -1 : 1);
				switch (Character.toUpperCase(m.group(4).charAt(0))) {
				case 'D': cal.add(Calendar.DAY_OF_MONTH, n); break;
				case 'W': cal.add(Calendar.WEEK_OF_YEAR, n); break;
				case 'M': cal.add(Calendar.MONTH, n); break;
				case 'Q': cal.add(Calendar.MONTH, 3 * n); break;
				default: cal.add(Calendar.YEAR, n); break;
				}
			}
			return new DatePeriod(cal.getTime(), type, tz, locale);
		}
		for (String p : PATTERNS) {
			SimpleDateFormat f = new SimpleDateFormat(p, Locale.ENGLISH);
			f.setTimeZone(tz);
			f.setLenient(false);
			try {
				return new DatePeriod(f.parse(text.trim()), type, tz, locale);
			} catch (ParseException e) {
				// try the next form
			}
		}
		throw new ParseException("Not a date period: " + text, 0);
	}

	public DateTypes getPeriodType() {
		return _type;
	}

	public void setPeriodType(DateTypes type) {
		_type = type == null ? DateTypes.DATE : type;
	}

	/** The first instant of the period. */
	public Date getStartOfPeriod() {
		return start().getTime();
	}

	/** The last millisecond of the period. */
	public Date getEndOfPeriod() {
		Calendar c = start();
		if (_type == DateTypes.TIME || _type == DateTypes.TIMESTAMP)
			return c.getTime();
		c.add(_type._field, _type._amount);
		c.add(Calendar.MILLISECOND, -1);
		return c.getTime();
	}

	/** True when this period starts after the other ends; false for null. */
	public boolean after(DatePeriod other) {
		return other != null && getStartOfPeriod().after(other.getEndOfPeriod());
	}

	/** True when this period ends before the other starts; false for null. */
	public boolean before(DatePeriod other) {
		return other != null && getEndOfPeriod().before(other.getStartOfPeriod());
	}

	public boolean after(Date date) {
		return date != null && getStartOfPeriod().after(date);
	}

	public boolean before(Date date) {
		return date != null && getEndOfPeriod().before(date);
	}

	private Calendar start() {
		Calendar c = Calendar.getInstance(_timeZone, _locale);
		c.setTime(_date);
		if (_type == DateTypes.TIME || _type == DateTypes.TIMESTAMP)
			return c;
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (_type == DateTypes.WEEK)
			c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		else if (_type == DateTypes.MONTH)
			c.set(Calendar.DAY_OF_MONTH, 1);
		else if (_type == DateTypes.QUARTER) {
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
		} else if (_type == DateTypes.YEAR)
			c.set(Calendar.DAY_OF_YEAR, 1);
		return c;
	}

	public boolean equals(Object o) {
		if (!(o instanceof DatePeriod))
			return false;
		DatePeriod p = (DatePeriod) o;
		return p._type == _type && p.getStartOfPeriod().equals(getStartOfPeriod());
	}

	public int hashCode() {
		return getStartOfPeriod().hashCode() ^ _type.hashCode();
	}

	public String toString() {
		String p = _type == DateTypes.TIME ? "HH:mm:ss"
				: _type == DateTypes.TIMESTAMP ? "ddMMMyyyy:HH:mm:ss" : "ddMMMyyyy";
		SimpleDateFormat f = new SimpleDateFormat(p, Locale.ENGLISH);
		f.setTimeZone(_timeZone);
		String s = f.format(_type == DateTypes.TIME || _type == DateTypes.TIMESTAMP ? _date : getStartOfPeriod());
		return _type == DateTypes.DATE || _type == DateTypes.TIME || _type == DateTypes.TIMESTAMP ? s.toUpperCase(Locale.ENGLISH)
				: _type + " " + s.toUpperCase(Locale.ENGLISH);
	}
}
