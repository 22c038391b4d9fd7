package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import java.util.Locale;

/**
 * Accepts decimal numbers (values are Double), shown with a fixed number of decimals.
 */
public class DecimalInputFieldValidator extends NumericInputFieldValidator {
	private static final long serialVersionUID = 16448L;

	private final short _precision;

	public DecimalInputFieldValidator(Locale locale, boolean allowZero, boolean allowEmpty, short sign, short precision) {
		super(locale, allowZero, allowEmpty, sign);
		_precision = precision;
	}

	public int getMaxFractionDigits() {
		return _precision;
	}

	protected Number toValue(Number n) {
		return Double.valueOf(n.doubleValue());
	}
}
