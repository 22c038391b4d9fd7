package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import java.io.Serializable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base of the type-safe enumerations shared by the mid-tier and its clients. Each constant has
 * an ordinal value and an internal string form; the display text comes from the subclass
 * resource lookup and falls back to the internal form.
 */
public abstract class EnumeratedType implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final int _ordinal;
	private final String _strRep;

	protected EnumeratedType(int ord, String strRep) {
		_ordinal = ord;
		_strRep = strRep;
	}

	public int getOrdinalValue() {
		return _ordinal;
	}

	/**
	 * The text for the given resource key and locale, or null when there is none.
	 */
	protected abstract String getStringResource(String rbKey, Locale locale);

	/**
	 * The text under the key in the Resources bundle of the given class's package, or null when
	 * there is no such bundle or key.
	 */
	protected static String getBundleString(Class type, String key, Locale locale) {
		try {
			return ResourceBundle.getBundle(type.getPackage().getName() + ".Resources", locale).getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	public String toString(Locale locale) {
		String s = getStringResource(_strRep, locale == null ? Locale.getDefault() : locale);
		return s == null ? _strRep : s;
	}

	public String toString() {
		return toString(Locale.getDefault());
	}

	/**
	 * Constants are equal when they are of the same class and ordinal, so deserialized copies
	 * equal the originals.
	 */
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((EnumeratedType) o)._ordinal == _ordinal;
	}

	public int hashCode() {
		return _ordinal;
	}
}
