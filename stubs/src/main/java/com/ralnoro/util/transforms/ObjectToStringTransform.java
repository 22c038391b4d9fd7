/* Stand-in for the vendor platform's value-to-text transform (see README, "Stand-ins"). */
package com.ralnoro.util.transforms;

import com.ralnoro.util.LocalizableToStringInterface;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns values into text for a locale: numbers and dates with the locale's formats, missing
 * values as the formats write them (e.g. "."), locale-aware objects through their own rendering, others
 * with toString; null gives "".
 */
public class ObjectToStringTransform {
	public static final ObjectToStringTransform defaultInstance = new ObjectToStringTransform(Locale.getDefault());
	private final Locale _locale;

	public ObjectToStringTransform(Locale locale) {
		_locale = locale == null ? Locale.getDefault() : locale;
	}

	public Object transform(Object value) {
		if (value == null)
			return "";
		if (value instanceof LocalizableToStringInterface)
			return ((LocalizableToStringInterface) value).toString(_locale);
		if (value instanceof Double || value instanceof Float) {
			NumberFormat f = NumberFormat.getNumberInstance(_locale);
			f.setMaximumFractionDigits(15);
			return f.format(value);
		}
		if (value instanceof Number)
			return NumberFormat.getIntegerInstance(_locale).format(value);
		if (value instanceof Date)
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, _locale).format((Date) value);
		return value.toString();
	}
}
