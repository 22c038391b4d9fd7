package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Accepts text, optionally only text matching a regular expression and not longer than a
 * maximum length.
 */
public class FreeTextInputFieldValidator extends InputFieldValidator {
	private static final long serialVersionUID = 16448L;

	/** Words of a text search: letters, digits, blanks and the usual punctuation, no quotes. */
	public static final String TEXT_SEARCH_REGEX = "[^\"']*";
	/** Attribute values of a standard filter: anything but a quote or a comma (the list separator). */
	public static final String STANDARD_FILTER_ATTR_REGEX = "[^\"',]*";

	private String _regularExpressionPattern;
	private int _maximumLength = -1;

	public FreeTextInputFieldValidator(Locale locale) {
		super(locale);
	}

	public FreeTextInputFieldValidator(Locale locale, String regularExpressionPattern) {
		super(locale);
		_regularExpressionPattern = regularExpressionPattern == null || regularExpressionPattern.length() == 0 ? null
			: regularExpressionPattern;
	}

	/** The pattern values must match, or null when none is set yet. */
	public String getRegularExpressionPattern() {
		return _regularExpressionPattern;
	}

	public void setRegularExpressionPattern(String pattern) {
		_regularExpressionPattern = pattern == null || pattern.length() == 0 ? null : pattern;
	}

	public boolean hasMaximumLength() {
		return _maximumLength >= 0;
	}

	public int getMaximumLength() {
		return _maximumLength;
	}

	public Object parseValue(String text) {
		if (text == null) {
			throw new IllegalArgumentException("no value");
		}
		if (_regularExpressionPattern != null && !Pattern.matches(_regularExpressionPattern, text)) {
			throw new IllegalArgumentException("invalid value: " + text);
		}
		if (hasMaximumLength() && text.length() > _maximumLength) {
			throw new IllegalArgumentException("value longer than " + _maximumLength + ": " + text);
		}
		return text;
	}

	public String formatValue(Object value) {
		return value == null ? "" : value.toString();
	}
}
