/* Stand-in for the vendor platform's date, time and datetime formats and value conversions (see README, "Stand-ins"). */
package com.ralnoro.text;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Date values of the formats are days since 1 January 1960, time values seconds since midnight, datetime
 * values seconds since 1 January 1960 00:00. The static conversions between these and Java
 * milliseconds read the wall clock in the time zone of the shared "DATETIME." instance
 * ({@link #getInstance(String)}), which callers set under a lock on this class. A format instance
 * converts and formats in its own time zone.
 */
public class SASDateTimeFormat extends SASFormat {
	private static final long serialVersionUID = 1L;
	private static final long MS_PER_DAY = 86400000L;
	/** Milliseconds from 1960-01-01 to 1970-01-01. */
	private static final long EPOCH_1960 = 3653L * MS_PER_DAY;
	private static final Map<String, SASDateTimeFormat> SHARED = new HashMap<String, SASDateTimeFormat>();
	private static final Map<String, String[]> PATTERNS = new HashMap<String, String[]>();
	static {
		// base name -> kind (D date, T time, DT datetime), pattern
		PATTERNS.put("DATE", new String[] { "D", "ddMMMyyyy" });
		PATTERNS.put("MMDDYY", new String[] { "D", "MM/dd/yyyy" });
		PATTERNS.put("DDMMYY", new String[] { "D", "dd/MM/yyyy" });
		PATTERNS.put("YYMMDD", new String[] { "D", "yyyy-MM-dd" });
		PATTERNS.put("E8601DA", new String[] { "D", "yyyy-MM-dd" });
		PATTERNS.put("MONYY", new String[] { "D", "MMMyyyy" });
		PATTERNS.put("MONNAME", new String[] { "D", "MMMM" });
		PATTERNS.put("YEAR", new String[] { "D", "yyyy" });
		PATTERNS.put("YYQ", new String[] { "D", "yyyy'Q'" });
		PATTERNS.put("WEEKDATE", new String[] { "D", "EEEE, MMMM d, yyyy" });
		PATTERNS.put("WORDDATE", new String[] { "D", "MMMM d, yyyy" });
		PATTERNS.put("NLDATE", new String[] { "D", "" });
		PATTERNS.put("TIME", new String[] { "T", "HH:mm:ss" });
		PATTERNS.put("HHMM", new String[] { "T", "HH:mm" });
		PATTERNS.put("TOD", new String[] { "T", "HH:mm:ss" });
		PATTERNS.put("E8601TM", new String[] { "T", "HH:mm:ss" });
		PATTERNS.put("NLTIME", new String[] { "T", "" });
		PATTERNS.put("DATETIME", new String[] { "DT", "ddMMMyyyy:HH:mm:ss" });
		PATTERNS.put("E8601DT", new String[] { "DT", "yyyy-MM-dd'T'HH:mm:ss" });
		PATTERNS.put("NLDATM", new String[] { "DT", "" });
	}

	private final String _kind;
	private final String _pattern;
	private TimeZone _timeZone = TimeZone.getDefault();

	SASDateTimeFormat(String base, int width, int decimals, Locale locale) {
		super(base, width, decimals, locale);
		String[] p = PATTERNS.get(base);
		_kind = p[0];
		String pattern = p[1];
		if (base.equals("DATE") && width > 0 && width < 9)
			pattern = "ddMMMyy";
		else if ((base.equals("MMDDYY") || base.equals("DDMMYY") || base.equals("YYMMDD")) && width > 0 && width < 10)
			pattern = pattern.replace("yyyy", "yy");
		else if (base.equals("MONYY") && width > 0 && width < 7)
			pattern = "MMMyy";
		_pattern = pattern;
	}

	static boolean isDateTimeFormat(String base) {
		return PATTERNS.containsKey(base);
	}

	/** The shared instance for a date, time or datetime format name; null for other names. */
	public static SASFormat getInstance(String format) {
		synchronized (SHARED) {
			SASDateTimeFormat f = SHARED.get(format);
			if (f == null) {
				SASFormat made = SASFormat.getInstance(format);
				if (!(made instanceof SASDateTimeFormat))
					return made;
				f = (SASDateTimeFormat) made;
				SHARED.put(format, f);
			}
			return f;
		}
	}

	private static TimeZone staticZone() {
		return ((SASDateTimeFormat) getInstance("DATETIME.")).getTimeZone();
	}

	public TimeZone getTimeZone() {
		return _timeZone;
	}

	public void setTimeZone(TimeZone zone) {
		_timeZone = zone == null ? TimeZone.getDefault() : zone;
	}

	/** Sets the time zone in which this format reads and writes values. */
	public void setFormatTimeZone(TimeZone zone) {
		setTimeZone(zone);
	}

	private static long wallClock(long javaMillis, TimeZone zone) {
		return javaMillis + zone.getOffset(javaMillis);
	}

	private static long fromWallClock(long wall, TimeZone zone) {
		long guess = wall - zone.getOffset(wall);
		return wall - zone.getOffset(guess);
	}

	private static double toDate(long javaMillis, TimeZone z) {
		return Math.floor((wallClock(javaMillis, z) + EPOCH_1960) / (double) MS_PER_DAY);
	}

	private static double toTime(long javaMillis, TimeZone z) {
		return Math.floorMod(wallClock(javaMillis, z), MS_PER_DAY) / 1000.0;
	}

	private static double toDateTime(long javaMillis, TimeZone z) {
		return (wallClock(javaMillis, z) + EPOCH_1960) / 1000.0;
	}

	public static double javaDateToSASDate(long javaMillis) {
		return toDate(javaMillis, staticZone());
	}

	public static double javaDateToSASTime(long javaMillis) {
		return toTime(javaMillis, staticZone());
	}

	public static double javaDateToSASDateTime(long javaMillis) {
		return toDateTime(javaMillis, staticZone());
	}

	public static long SASDateToJavaDate(double sasDate) {
		return fromWallClock(Math.round(sasDate * MS_PER_DAY) - EPOCH_1960, staticZone());
	}

	public static long SASTimeToJavaDate(double sasTime) {
		return fromWallClock(Math.round(sasTime * 1000.0), staticZone());
	}

	public static long SASDateTimeToJavaDate(double sasDateTime) {
		return fromWallClock(Math.round(sasDateTime * 1000.0) - EPOCH_1960, staticZone());
	}

	/** The Java milliseconds for a value of this format's kind, in this format's time zone. */
	public long convertToJavaDate(double sasValue) {
		long wall = _kind.equals("D") ? Math.round(sasValue * MS_PER_DAY) - EPOCH_1960
				: _kind.equals("T") ? Math.round(sasValue * 1000.0) : Math.round(sasValue * 1000.0) - EPOCH_1960;
		return fromWallClock(wall, _timeZone);
	}

	/** The value of this format's kind for Java milliseconds, in this format's time zone. */
	public double convertToSASValue(long javaMillis) {
		return _kind.equals("D") ? toDate(javaMillis, _timeZone)
				: _kind.equals("T") ? toTime(javaMillis, _timeZone) : toDateTime(javaMillis, _timeZone);
	}

	private SimpleDateFormat dateFormat() {
		SimpleDateFormat f;
		if (_pattern.isEmpty())
			f = (SimpleDateFormat) (_kind.equals("D") ? java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, getLocale())
					: _kind.equals("T") ? java.text.DateFormat.getTimeInstance(java.text.DateFormat.MEDIUM, getLocale())
					: java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM, getLocale()));
		else
			f = new SimpleDateFormat(_pattern, _pattern.contains("MMM") && !getBaseFormatName().startsWith("NL") ? Locale.ENGLISH : getLocale());
		f.setTimeZone(_timeZone);
		return f;
	}

	/** Formats a value (a number of this format's kind) or a Date. */
	public StringBuffer format(Object value, StringBuffer to, FieldPosition pos) {
		if (value == null)
			return to;
		Date d;
		if (value instanceof Date)
			d = (Date) value;
		else if (value instanceof Number) {
			double v = ((Number) value).doubleValue();
			if (Double.isNaN(v))
				return to.append('.');
			d = new Date(convertToJavaDate(v));
		} else
			return to.append(value);
		String s = dateFormat().format(d);
		if (getBaseFormatName().equals("YYQ")) {
			Calendar c = Calendar.getInstance(_timeZone);
			c.setTime(d);
			s = s + (c.get(Calendar.MONTH) / 3 + 1);
		}
		return to.append(_pattern.contains("MMM") && !_pattern.contains("MMMM") ? s.toUpperCase(Locale.ENGLISH) : s);
	}

	/** Reads text written in this format and returns its value as a Double; null when it does not parse. */
	public Object parseObject(String text, ParsePosition pos) {
		SimpleDateFormat f = dateFormat();
		f.setLenient(true);
		String t = text.substring(pos.getIndex()).trim();
		Date d = f.parse(_pattern.contains("MMM") ? t.substring(0, 1) + t.substring(1).toLowerCase(Locale.ENGLISH) : t,
				new ParsePosition(0));
		if (d == null) {
			pos.setErrorIndex(pos.getIndex());
			return null;
		}
		pos.setIndex(text.length());
		return convertToSASValue(d.getTime());
	}
}
