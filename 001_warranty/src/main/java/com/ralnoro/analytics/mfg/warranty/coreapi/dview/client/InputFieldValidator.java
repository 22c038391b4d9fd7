package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the text of an input field value into its actual value (parseValue, which throws
 * IllegalArgumentException for invalid text) and an actual value into display text
 * (formatValue), for one locale.
 */
public abstract class InputFieldValidator implements Serializable {
	private static final long serialVersionUID = 16448L;

	private static final Pattern SAS_FORMAT_DECIMALS = Pattern.compile("\\.(\\d+)\\s*$");

	private final Locale _locale;

	protected InputFieldValidator(Locale locale) {
		_locale = locale == null ? Locale.getDefault() : locale;
	}

	public Locale getLocale() {
		return _locale;
	}

	/**
	 * The actual value the text stands for.
	 * @throws IllegalArgumentException when the text is not valid
	 */
	public abstract Object parseValue(String text);

	/** Display text of an actual value (text is parsed first). */
	public abstract String formatValue(Object value);

	public boolean isNumeric() {
		return false;
	}

	/** The usual validator for a type (free text for null or unknown types). */
	public static InputFieldValidator createDefaultFromInputFieldType(Locale locale, InputFieldType type) {
		return createDefaultFromInputFieldType(locale, type, null);
	}

	/**
	 * The usual validator for a type; for decimals the number of decimals is taken from a format
	 * like "COMMA12.2" when one is given.
	 */
	public static InputFieldValidator createDefaultFromInputFieldType(Locale locale, InputFieldType type, String sasFormat) {
		short decimals = 2;
		if (sasFormat != null) {
			Matcher m = SAS_FORMAT_DECIMALS.matcher(sasFormat);
			if (m.find()) {
				decimals = Short.parseShort(m.group(1));
			}
		}
		if (InputFieldType.INTEGER.equals(type)) {
			return new IntegerInputFieldValidator(locale, true, true, (short) 0);
		}
		if (InputFieldType.DECIMAL.equals(type)) {
			return new DecimalInputFieldValidator(locale, true, true, (short) 0, decimals);
		}
		if (InputFieldType.CURRENCY.equals(type)) {
			return new CurrencyInputFieldValidator(locale, true, true, (short) 0);
		}
		if (InputFieldType.PERCENT.equals(type)) {
			return new PercentInputFieldValidator(locale, true, true, (short) 0);
		}
		if (InputFieldType.DATE.equals(type)) {
			return new DateInputFieldValidator(locale, java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, locale));
		}
		if (InputFieldType.DATE_TIME.equals(type)) {
			return new DateInputFieldValidator(locale,
				java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT, locale));
		}
		if (InputFieldType.TIME.equals(type)) {
			return new DateInputFieldValidator(locale, java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, locale));
		}
		return new FreeTextInputFieldValidator(locale);
	}
}
