package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import java.util.Locale;

/**
 * Accepts percentages given as numbers of percent (12.5 or "12.5%"); shown with two decimals
 * and a percent sign.
 */
public class PercentInputFieldValidator extends DecimalInputFieldValidator {
	private static final long serialVersionUID = 16448L;

	public PercentInputFieldValidator(Locale locale, boolean allowZero, boolean allowEmpty, short sign) {
		super(locale, allowZero, allowEmpty, sign, (short) 2);
	}

	public Object parseValue(String text) {
		String s = text == null ? null : text.trim();
		if (s != null && s.endsWith("%")) {
			s = s.substring(0, s.length() - 1);
		}
		return super.parseValue(s);
	}

	public String formatValue(Object value) {
		String s = super.formatValue(value);
		return s.length() == 0 ? s : s + "%";
	}
}
