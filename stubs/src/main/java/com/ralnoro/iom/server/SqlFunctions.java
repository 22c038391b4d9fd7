/* Stand-in for the vendor's compute (workspace) server: SqlFunctions, the server's SQL functions that H2 lacks (PUT, a value written with a format; SCAN, a word of a text). Not a vendor class; see README, "Stand-ins". */
package com.ralnoro.iom.server;

import com.ralnoro.text.SASFormat;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registered in H2 as an alias by ComputeDatabase; SqlDialect puts the format of PUT(value, format.)
 * in quotes. H2 passes the value as text (numbers as decimals, dates as yyyy-mm-dd[ hh:mm:ss]).
 */
public final class SqlFunctions {
	private static final Pattern DATE_TEXT = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2}(\\.\\d+)?)?");
	private static final Pattern NUMBER = Pattern.compile("[-+]?\\d*\\.?\\d+([eE][-+]?\\d+)?");
	private static final Pattern FORMAT = Pattern.compile("(\\$?[A-Za-z_]*?)(\\d*)\\.(\\d*)");

	private SqlFunctions() {}

	/**
	 * PUT(value, 'NAMEw.d'): BEST, COMMA, DOLLAR, PERCENT, Z, BINARY, DATE, DATETIME, TIME and
	 * character ($, $CHAR) formats; numbers are right-aligned in the width. A number under a DATE, DATETIME or
	 * TIME format is the server's value (days or seconds since 1 January 1960, seconds since midnight). Another
	 * format gives the value as text.
	 */
	public static String put(String value, String format) {
		if (value == null) return null;
		Matcher m = FORMAT.matcher(format == null ? "" : format.trim());
		if (!m.matches()) return String.valueOf(value);
		String name = m.group(1).toUpperCase(Locale.ROOT);
		int w = m.group(2).isEmpty() ? 0 : Integer.parseInt(m.group(2));
		int d = m.group(3).isEmpty() ? 0 : Integer.parseInt(m.group(3));
		if (name.startsWith("$")) {
			String s = String.valueOf(value);
			return w > 0 && s.length() > w ? s.substring(0, w) : s;
		}
		String out;
		java.util.Date date = DATE_TEXT.matcher(value).matches() ? java.sql.Timestamp.valueOf(value.length() == 10 ? value + " 00:00:00" : value) : null;
		if (date != null) {
			String pattern = name.equals("DATETIME") ? "ddMMMyy:HH:mm:ss" : name.equals("TIME") ? "HH:mm:ss" : w >= 9 ? "ddMMMyyyy" : "ddMMMyy";
			out = new SimpleDateFormat(pattern, Locale.ENGLISH).format(date).toUpperCase(Locale.ROOT);
		} else if (NUMBER.matcher(value.trim()).matches()) {
			BigDecimal n = new BigDecimal(value.trim());
			String decimals = d > 0 ? "." + "0".repeat(d) : "";
			switch (name) {
				case "COMMA": out = new DecimalFormat("#,##0" + decimals).format(n); break;
				case "DOLLAR": out = "$" + new DecimalFormat("#,##0" + decimals).format(n); break;
				case "PERCENT": out = new DecimalFormat("0" + decimals).format(n.movePointRight(2)) + "%"; break;
				case "Z": out = String.format("%0" + Math.max(1, w) + "." + d + "f", n); break;
				case "DATE": case "DATETIME": case "TIME": out = SASFormat.getInstance(format.trim()).format(n.doubleValue()); break;
				case "BINARY": out = Long.toBinaryString(n.longValue()); out = w > out.length() ? "0".repeat(w - out.length()) + out : out; break;
				default: out = d > 0 ? n.setScale(d, java.math.RoundingMode.HALF_UP).toPlainString() : n.stripTrailingZeros().toPlainString();
			}
		} else {
			out = String.valueOf(value);
		}
		return w > out.length() ? " ".repeat(w - out.length()) + out : out;
	}

	/**
	 * SCAN(text, n, delimiters): the n-th word of the text, words being separated by any of the
	 * delimiter characters (default blank and , . &lt; ( + &amp; ! $ * ) ; ^ - / % |); a negative n counts from the end.
	 */
	public static String scan(String text, int n, String delimiters) {
		if (text == null || n == 0) return "";
		String d = delimiters == null || delimiters.isEmpty() ? " ,.<(+&!$*);^-/%|" : delimiters;
		java.util.List<String> words = new java.util.ArrayList<String>();
		java.util.StringTokenizer t = new java.util.StringTokenizer(text, d);
		while (t.hasMoreTokens()) words.add(t.nextToken());
		int i = n > 0 ? n - 1 : words.size() + n;
		return i >= 0 && i < words.size() ? words.get(i) : "";
	}
}
