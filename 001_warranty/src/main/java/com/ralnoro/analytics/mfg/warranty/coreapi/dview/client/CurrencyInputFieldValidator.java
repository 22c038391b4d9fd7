/*
 * Validates amounts of money by reusing the decimal validator with the currency's usual number of
 * fraction digits for the locale, and formats values in currency notation.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Accepts amounts of money; shown in the locale's currency notation with its decimals.
 */
public class CurrencyInputFieldValidator extends DecimalInputFieldValidator {
	private static final long serialVersionUID = 16448L;

	public CurrencyInputFieldValidator(Locale locale, boolean allowZero, boolean allowEmpty, short sign) {
		// Precision comes from the currency format: a locale whose currency uses 2 decimals gives
		// precision 2, and a null locale falls back to the JVM default locale.
		super(locale, allowZero, allowEmpty, sign, (short) NumberFormat.getCurrencyInstance(locale == null ? Locale.getDefault() : locale)
			.getMaximumFractionDigits());
	}

	public String formatValue(Object value) {
		if (value == null) {
			return "";
		}
		// Non-numeric values are parsed from their text first; a parse that yields null is shown
		// as empty text.
		Object n = value instanceof Number ? value : parseValue(value.toString());
		return n == null ? "" : NumberFormat.getCurrencyInstance(getLocale()).format(n);
	}
}
