/* Stand-in for the vendor platform's localizable string (one text per locale plus a default locale) (see README, "Stand-ins"). */
package com.ralnoro.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Texts keyed by locale. A lookup for a locale falls back to its language, then to the default
 * locale's text, then to the text for Locale.ROOT.
 */
public class LocalizableString implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	private LinkedHashMap<Locale, String> _texts = new LinkedHashMap<Locale, String>();
	private Locale _defaultLocale;

	/** The locales that have a text, in the order they were set. */
	public List<Locale> getLocales() {
		return new ArrayList<Locale>(_texts.keySet());
	}

	public String getText(Locale locale) {
		Locale l = locale == null ? Locale.ROOT : locale;
		String s = _texts.get(l);
		if (s == null && !l.getCountry().isEmpty())
			s = _texts.get(new Locale(l.getLanguage()));
		if (s == null && _defaultLocale != null && !_defaultLocale.equals(l))
			s = _texts.get(_defaultLocale);
		if (s == null)
			s = _texts.get(Locale.ROOT);
		return s;
	}

	/** Sets the text for the locale (Locale.ROOT for null); a null text clears it. */
	public void setText(String text, Locale locale) {
		Locale l = locale == null ? Locale.ROOT : locale;
		if (text == null)
			_texts.remove(l);
		else
			_texts.put(l, text);
	}

	public void clearText(Locale locale) {
		_texts.remove(locale == null ? Locale.ROOT : locale);
	}

	public void clearAll() {
		_texts.clear();
		_defaultLocale = null;
	}

	public Locale getDefaultLocale() {
		return _defaultLocale;
	}

	public void setDefaultLocale(Locale locale) {
		_defaultLocale = locale;
	}

	/** The texts by locale, read only. */
	protected Map<Locale, String> texts() {
		return java.util.Collections.unmodifiableMap(_texts);
	}

	@SuppressWarnings("unchecked")
	public Object clone() throws CloneNotSupportedException {
		LocalizableString c = (LocalizableString) super.clone();
		c._texts = (LinkedHashMap<Locale, String>) _texts.clone();
		return c;
	}

	public boolean equals(Object o) {
		return o instanceof LocalizableString && ((LocalizableString) o)._texts.equals(_texts)
				&& java.util.Objects.equals(((LocalizableString) o)._defaultLocale, _defaultLocale);
	}

	public int hashCode() {
		return _texts.hashCode();
	}

	public String toString() {
		String s = getText(_defaultLocale != null ? _defaultLocale : Locale.getDefault());
		return s == null ? "" : s;
	}
}
