package com.ralnoro.analytics.mfg.queueapi.client;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the queue and its clients.
 */
public class QueueClientUtil {

	/** End of line used in messages built by the queue and its clients. */
	public static final String EL = System.getProperty("line.separator", "\n");

	private QueueClientUtil() {
	}

	/**
	 * @return true when the string is null or holds only white space
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * @return the deepest cause of the throwable (the throwable itself when it has no cause)
	 */
	public static Throwable getRootCause(Throwable t) {
		Throwable root = t;
		while (root != null && root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		return root;
	}

	/**
	 * @return the stack trace of the throwable as text
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * Short job name: the part after the last dot, e.g. "warrantyAnalysis.AnalyticRunJob" and
	 * "com.x.PingCommand" give "AnalyticRunJob" and "PingCommand"; an inner class name keeps the
	 * part after the '$'.
	 */
	public static String getJobShortName(String jobName) {
		if (jobName == null) {
			return null;
		}
		String name = jobName.substring(jobName.lastIndexOf('.') + 1);
		return name.substring(name.lastIndexOf('$') + 1);
	}

	/**
	 * @param localeStr a locale in the form language[_country[_variant]], e.g. "en_US"
	 * @return the locale, or null for an empty string
	 */
	public static Locale getLocaleFromLocaleStr(String localeStr) {
		if (isEmpty(localeStr)) {
			return null;
		}
		String[] parts = localeStr.trim().replace('-', '_').split("_", 3);
		if (parts.length == 1) {
			return new Locale(parts[0]);
		} else if (parts.length == 2) {
			return new Locale(parts[0], parts[1]);
		}
		return new Locale(parts[0], parts[1], parts[2]);
	}

	/**
	 * Rounds half up to the given number of decimal places, e.g. round(1234.5, 0) gives 1235.
	 */
	public static BigDecimal round(double value, int places) {
		return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP);
	}

	/**
	 * Formats a duration in milliseconds as hh:mm:ss, with .SSS appended when showMillis is set.
	 */
	public static String displayTimeStandard(long millis, boolean showMillis) {
		long total = Math.abs(millis);
		long hours = total / 3600000L;
		long minutes = (total / 60000L) % 60;
		long seconds = (total / 1000L) % 60;
		String s = (millis < 0 ? "-" : "") + String.format("%02d:%02d:%02d", hours, minutes, seconds);
		if (showMillis) {
			s += String.format(".%03d", total % 1000L);
		}
		return s;
	}

	/**
	 * @return the value for display; "" for null
	 */
	public static String getPrintValue(String value) {
		return value == null ? "" : value;
	}

	/**
	 * @return the date and time for display in the locale; "" for null
	 */
	public static String getPrintValue(Date date, Locale locale) {
		return formatDateTime(date, locale);
	}

	/**
	 * Formats a date and time in the medium style of the locale (default locale when null).
	 */
	public static String formatDateTime(Date date, Locale locale) {
		if (date == null) {
			return "";
		}
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale == null ? Locale.getDefault() : locale);
		return df.format(date);
	}
}
