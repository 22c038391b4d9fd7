/*
 * Wraps a Properties object to read trimmed strings and parse them as int or boolean, falling back
 * to the caller's default when a key is absent or blank. Both typed getters go through getString,
 * so whitespace-only values count as missing.
 */
package com.ralnoro.analytics.mfg.queue.misc;

import java.util.Properties;

/**
 * Typed access to a set of configuration properties.
 */
public class PropertyUtil {

	private final Properties _props;

	public PropertyUtil(Properties props) {
		// A null argument becomes an empty Properties, so every getter then returns its default.
		_props = props == null ? new Properties() : props;
	}

	public Properties getProperties() {
		return _props;
	}

	/**
	 * @return the trimmed value, or defaultValue when the property is absent or empty
	 */
	public String getString(String key, String defaultValue) {
		String value = _props.getProperty(key);
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		return value.trim();
	}

	public int getInt(String key, int defaultValue) {
		String value = getString(key, null);
		try {
			return value == null ? defaultValue : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// Non-numeric or out-of-range text such as "12a" fails here, naming the key, instead
			// of using the default.
			throw new IllegalArgumentException("Property [" + key + "] is not an integer: [" + value + "]", e);
		}
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = getString(key, null);
		// Only "true", "yes" (any case) or "1" give true; other non-blank text such as "on" gives
		// false, not the default.
		return value == null ? defaultValue : value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1");
	}
}
