package com.ralnoro.analytics.mfg.warranty.coreapi.user.client;

import java.io.Serializable;
import java.util.Locale;

/**
 * An approved locale: its code (such as "en_US"), description, whether it is the default, and
 * its character encoding.
 */
public class LocaleDescriptor implements Serializable {
	private static final long serialVersionUID = 16448L;

	private String _localeCode;
	private String _description;
	private boolean _isDefault;
	private String _charEncoding;
	private Locale _locale;

	public LocaleDescriptor(String localeCode, String description, boolean isDefault, String charEncoding) {
		_localeCode = localeCode;
		_description = description;
		_isDefault = isDefault;
		_charEncoding = charEncoding;
		_locale = createLocale(localeCode);
	}

	/**
	 * The locale for a code of the form language[_country[_variant]] (a "-" may stand for "_").
	 */
	public static Locale createLocale(String localeCode) {
		String[] parts = localeCode.trim().replace('-', '_').split("_", 3);
		if (parts.length == 1) {
			return new Locale(parts[0]);
		} else if (parts.length == 2) {
			return new Locale(parts[0], parts[1]);
		}
		return new Locale(parts[0], parts[1], parts[2]);
	}

	public Locale getLocale() {
		return _locale;
	}

	public String getDescription() {
		return _description;
	}

	public boolean isDefault() {
		return _isDefault;
	}

	public String toString() {
		return _localeCode;
	}
}
