/*
 * Validates whole numbers and turns each accepted number into a Long; sign, zero, empty-text and
 * range checks come from the numeric base class.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import java.util.Locale;

/**
 * Accepts whole numbers (values are Long).
 */
public class IntegerInputFieldValidator extends NumericInputFieldValidator {
	private static final long serialVersionUID = 16448L;

	public IntegerInputFieldValidator(Locale locale, boolean allowZero, boolean allowEmpty, short sign) {
		super(locale, allowZero, allowEmpty, sign);
	}

	/**
	 * Zero decimals, so formatted values show no fraction.
	 */
	public int getMaxFractionDigits() {
		return 0;
	}

	protected Number toValue(Number n) {
		// 2.5 differs from Math.rint(2.5)=2.0 and is rejected; 3.0 passes and becomes Long 3.
		if (n.doubleValue() != Math.rint(n.doubleValue())) {
			throw new IllegalArgumentException("not a whole number: " + n);
		}
		return Long.valueOf(n.longValue());
	}
}
