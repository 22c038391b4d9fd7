package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Accepts numbers in the locale's notation, within optional minimum and maximum values; sign
 * limits them to negative (-1), any (0) or positive (1) numbers, and zero may be refused.
 */
public abstract class NumericInputFieldValidator extends InputFieldValidator {
	private static final long serialVersionUID = 16448L;

	private final boolean _allowZero;
	private final boolean _allowEmpty;
	private final short _sign;
	private Number _minValue;
	private Number _maxValue;

	protected NumericInputFieldValidator(Locale locale, boolean allowZero, boolean allowEmpty, short sign) {
		super(locale);
		_allowZero = allowZero;
		_allowEmpty = allowEmpty;
		_sign = sign;
	}

	public boolean isNumeric() {
		return true;
	}

	/** The number of decimals shown. */
	public abstract int getMaxFractionDigits();

	public void setMinMaxValues(Number min, Number max) {
		_minValue = min;
		_maxValue = max;
	}

	/** The format used to read and show values. */
	protected NumberFormat getFormat() {
		NumberFormat f = NumberFormat.getNumberInstance(getLocale());
		f.setMaximumFractionDigits(getMaxFractionDigits());
		f.setMinimumFractionDigits(getMaxFractionDigits());
		return f;
	}

	/** Turns the read number into the validator's value class. */
	protected abstract Number toValue(Number n);

	public Object parseValue(String text) {
		String s = text == null ? "" : text.trim();
		if (s.length() == 0) {
			if (_allowEmpty) {
				return null;
			}
			throw new IllegalArgumentException("no value");
		}
		NumberFormat f = getFormat();
		f.setGroupingUsed(true);
		ParsePosition pos = new ParsePosition(0);
		Number n = f.parse(s, pos);
		if (n == null || pos.getIndex() != s.length()) {
			try {
				n = Double.valueOf(s);
			}
			catch (NumberFormatException e) {
				throw new IllegalArgumentException("not a number: " + text);
			}
		}
		double d = n.doubleValue();
		if (Double.isNaN(d) || (d == 0 && !_allowZero) || (_sign < 0 && d > 0) || (_sign > 0 && d < 0)
			|| (_minValue != null && d < _minValue.doubleValue()) || (_maxValue != null && d > _maxValue.doubleValue())) {
			throw new IllegalArgumentException("number out of range: " + text);
		}
		return toValue(n);
	}

	public String formatValue(Object value) {
		if (value == null) {
			return "";
		}
		Object n = value instanceof Number ? value : parseValue(value.toString());
		return n == null ? "" : getFormat().format(n);
	}
}
