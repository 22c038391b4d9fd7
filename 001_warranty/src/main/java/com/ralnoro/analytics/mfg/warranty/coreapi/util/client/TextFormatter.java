package com.ralnoro.analytics.mfg.warranty.coreapi.util.client;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Locale-aware formatting and list/string conversions.
 */
public class TextFormatter {

	/**
	 * Splits on the delimiter and trims each part. A null string gives an empty array.
	 */
	public static String[] splitAndTrim(String s, String delim) {
		if (s == null) {
			return new String[0];
		}
		List<String> parts = new ArrayList<String>();
		int start = 0;
		int idx;
		while ((idx = s.indexOf(delim, start)) != -1) {
			parts.add(s.substring(start, idx).trim());
			start = idx + delim.length();
		}
		parts.add(s.substring(start).trim());
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * The trimmed parts of a delimited string as a list; empty for a null or blank string.
	 */
	public static List createListFromDelineatedListString(String s, String delim) {
		List result = new ArrayList();
		if (s != null && s.trim().length() > 0) {
			String[] parts = splitAndTrim(s, delim);
			for (int i = 0; i < parts.length; i++) {
				result.add(parts[i]);
			}
		}
		return result;
	}

	/**
	 * The string forms of the items joined by the delimiter.
	 */
	public static String createDelineatedListStringFromCollection(Collection items, String delim) {
		StringBuffer sb = new StringBuffer();
		if (items != null) {
			for (Iterator it = items.iterator(); it.hasNext();) {
				if (sb.length() > 0) {
					sb.append(delim);
				}
				sb.append(String.valueOf(it.next()));
			}
		}
		return sb.toString();
	}

	/**
	 * Medium date, long time with time zone; empty for a null date.
	 */
	public static String formatDateTimeTimeZone(Date date, Locale locale) {
		if (date == null) {
			return "";
		}
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG, locale).format(date);
	}

	public static String formatNumber(double value, Locale locale) {
		return NumberFormat.getNumberInstance(locale).format(value);
	}

	public static String formatNumber(Number value, int minFractionDigits, int maxFractionDigits, Locale locale) {
		NumberFormat nf = NumberFormat.getNumberInstance(locale);
		nf.setMinimumFractionDigits(minFractionDigits);
		nf.setMaximumFractionDigits(maxFractionDigits);
		return nf.format(value);
	}

	/**
	 * The value rounded half-up to at most maxFractionDigits and at least minFractionDigits
	 * fraction digits; null stays null.
	 */
	public static BigDecimal formatNumber(BigDecimal value, int minFractionDigits, int maxFractionDigits) {
		if (value == null) {
			return null;
		}
		BigDecimal result = value.scale() > maxFractionDigits ? value.setScale(maxFractionDigits, BigDecimal.ROUND_HALF_UP) : value;
		if (result.scale() < minFractionDigits) {
			result = result.setScale(minFractionDigits);
		}
		return result;
	}

	/**
	 * The integral part of the value; null stays null.
	 */
	public static Integer toInteger(BigDecimal value, Locale locale) {
		return value == null ? null : Integer.valueOf(value.intValue());
	}

	/**
	 * Dates and numbers in the locale's format, anything else by its string form; null gives "".
	 */
	public static String formatObject(Object value, Locale locale) {
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			return formatDateTimeTimeZone((Date) value, locale);
		}
		if (value instanceof Number) {
			return NumberFormat.getNumberInstance(locale).format(value);
		}
		return value.toString();
	}
}
