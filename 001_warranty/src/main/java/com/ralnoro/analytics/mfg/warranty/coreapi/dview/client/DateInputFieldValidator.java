/*
 * Parses and formats dates with one shared DateFormat; each parse and format call locks that
 * format, because DateFormat instances are not thread-safe.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * Accepts dates (and times) in the given format; values are Date.
 */
public class DateInputFieldValidator extends InputFieldValidator {
	private static final long serialVersionUID = 16448L;

	private final DateFormat _format;

	public DateInputFieldValidator(Locale locale, DateFormat format) {
		super(locale);
		_format = format;
	}

	public Object parseValue(String text) {
		// Null or blank text is rejected; otherwise the trimmed text is parsed, and a
		// ParseException is turned into IllegalArgumentException.
		if (text == null || text.trim().length() == 0) {
			throw new IllegalArgumentException("no date");
		}
		try {
			synchronized (_format) {
				return _format.parse(text.trim());
			}
		}
		catch (ParseException e) {
			throw new IllegalArgumentException("not a date: " + text);
		}
	}

	public String formatValue(Object value) {
		if (value == null) {
			return "";
		}
		// Non-Date values go through their string form and parseValue, so text that is not a date
		// throws IllegalArgumentException.
		Object d = value instanceof Date ? value : parseValue(value.toString());
		synchronized (_format) {
			return _format.format(d);
		}
	}
}
