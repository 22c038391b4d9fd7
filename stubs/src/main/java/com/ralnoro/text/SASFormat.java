/* Stand-in for the vendor platform's formats (BEST, w.d, COMMA, DOLLAR, PERCENT, $ and the date/time formats) (see README, "Stand-ins"). */
package com.ralnoro.text;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A format given as name, width and decimals, e.g. COMMA10.2, BEST12., $CHAR20., DATE9.
 * Numeric formats format numbers, character formats text; the date and time formats are
 * {@link SASDateTimeFormat}s. Output longer than the width is not cut for numbers (the server
 * would show stars), and is cut to the width for text.
 */
public class SASFormat extends Format {
	private static final long serialVersionUID = 1L;
	private static final Pattern FORMAT = Pattern.compile("(\\$|\\$?[A-Za-z_](?:[A-Za-z0-9_]*[A-Za-z_])?)?(\\d*)\\.(\\d*)");
	private static final Set<String> NUMERIC = new HashSet<String>(Arrays.asList("", "BEST", "F", "COMMA", "COMMAX",
			"DOLLAR", "DOLLARX", "PERCENT", "NLNUM", "NLMNY", "NUMX", "Z", "E"));

	private final String _base;
	private final int _width;
	private final int _decimals;
	private final Locale _locale;

	SASFormat(String base, int width, int decimals, Locale locale) {
		_base = base;
		_width = width;
		_decimals = decimals;
		_locale = locale == null ? Locale.getDefault() : locale;
	}

	/**
	 * Splits a format name into base name, width and decimals, e.g. "COMMA10.2" gives
	 * {"COMMA", "10", "2"}; missing parts are "".
	 */
	public static String[] parseFormat(String format) {
		Matcher m = FORMAT.matcher(format == null ? "" : format.trim());
		if (!m.matches())
			return new String[] { format == null ? "" : format.trim(), "", "" };
		return new String[] { m.group(1) == null ? "" : m.group(1).toUpperCase(Locale.ROOT), m.group(2), m.group(3) };
	}

	/** The format for the name, or null when the name is not a known format. */
	public static SASFormat getInstance(String format) {
		try {
			return getInstance(format, Locale.getDefault());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The format for the name and locale; IllegalArgumentException when the name is not a known format. */
	public static SASFormat getInstance(String format, Locale locale) {
		Matcher m = FORMAT.matcher(format == null ? "" : format.trim());
		if (!m.matches())
			throw new IllegalArgumentException("Not a format: " + format);
		String[] p = parseFormat(format);
		int w = p[1].isEmpty() ? -1 : Integer.parseInt(p[1]);
		int d = p[2].isEmpty() ? -1 : Integer.parseInt(p[2]);
		if (p[0].startsWith("$") || NUMERIC.contains(p[0]))
			return new SASFormat(p[0], w, d, locale);
		if (SASDateTimeFormat.isDateTimeFormat(p[0]))
			return new SASDateTimeFormat(p[0], w, d, locale);
		throw new IllegalArgumentException("Unknown format: " + format);
	}

	public String getBaseFormatName() {
		return _base;
	}

	/** The width, or -1 when the name gives none. */
	public int getWidth() {
		return _width;
	}

	/** The number of decimals, or -1 when the name gives none. */
	public int getDecimalWidth() {
		return _decimals;
	}

	public Locale getLocale() {
		return _locale;
	}

	public StringBuffer format(Object value, StringBuffer to, FieldPosition pos) {
		if (value == null)
			return to;
		if (_base.startsWith("$")) {
			String s = value.toString();
			return to.append(_width > 0 && s.length() > _width ? s.substring(0, _width) : s);
		}
		if (!(value instanceof Number))
			return to.append(value);
		double v = ((Number) value).doubleValue();
		if (Double.isNaN(v))
			return to.append('.');
		int d = Math.max(_decimals, 0);
		DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance(_locale);
		String s;
		switch (_base) {
		case "COMMA": case "COMMAX": case "NLNUM":
			s = pattern("#,##0", d, sym).format(v);
			break;
		case "DOLLAR": case "DOLLARX": case "NLMNY":
			s = (v < 0 ? "-" : "") + "$" + pattern("#,##0", d, sym).format(Math.abs(v));
			break;
		case "PERCENT":
			s = pattern("0", d, sym).format(v * 100) + "%";
			break;
		case "Z":
			s = pattern("0", d, sym).format(v);
			while (_width > 0 && s.length() < _width)
				s = (s.startsWith("-") ? "-0" + s.substring(1) : "0" + s);
			break;
		case "E":
			s = new DecimalFormat("0." + "#".repeat(Math.max(1, _width > 6 ? _width - 6 : 1)) + "E00", sym).format(v);
			break;
		case "": case "F": case "NUMX":
			if (_decimals >= 0 || _width > 0) {
				s = pattern("0", d, sym).format(v);
				break;
			}
			// fall through: no width and no decimals is BEST
		default: // BEST
			s = best(v, _width > 0 ? _width : 12);
		}
		return to.append(s);
	}

	private static DecimalFormat pattern(String intPart, int decimals, DecimalFormatSymbols sym) {
		DecimalFormat f = new DecimalFormat(decimals > 0 ? intPart + "." + "0".repeat(decimals) : intPart, sym);
		f.setRoundingMode(RoundingMode.HALF_UP);
		return f;
	}

	/** The value in at most width characters, with as many significant digits as fit. */
	static String best(double v, int width) {
		if (v == Math.rint(v) && Math.abs(v) < 1e15) {
			String s = Long.toString((long) v);
			if (s.length() <= width)
				return s;
		}
		for (int digits = Math.min(15, width); digits > 0; digits--) {
			String s = new BigDecimal(v).round(new java.math.MathContext(digits)).stripTrailingZeros().toPlainString();
			if (s.length() <= width)
				return s;
		}
		return String.format(Locale.ROOT, "%." + Math.max(0, width - 6) + "E", v);
	}

	/** Reads a number written in this format (grouping, $ and % allowed); null when the text is no number. */
	public Object parseObject(String text, ParsePosition pos) {
		String s = text.substring(pos.getIndex()).trim();
		if (_base.startsWith("$")) {
			pos.setIndex(text.length());
			return s;
		}
		boolean percent = s.endsWith("%");
		String digits = s.replace("$", "").replace("%", "")
				.replace(String.valueOf(DecimalFormatSymbols.getInstance(_locale).getGroupingSeparator()), "")
				.replace(DecimalFormatSymbols.getInstance(_locale).getDecimalSeparator(), '.');
		try {
			double v = Double.parseDouble(digits);
			pos.setIndex(text.length());
			return percent ? v / 100 : v;
		} catch (NumberFormatException e) {
			pos.setErrorIndex(pos.getIndex());
			return null;
		}
	}

	public String toString() {
		return _base + (_width >= 0 ? Integer.toString(_width) : "") + "." + (_decimals >= 0 ? Integer.toString(_decimals) : "");
	}
}
