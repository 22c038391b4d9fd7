package com.ralnoro.analytics.mfg.warranty.coreapi.util.client;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resource bundle helpers.
 */
public class ResourceBundleUtil {

	/**
	 * The bundle's text for the key, or defaultValue when the bundle is null or lacks the key.
	 */
	public static String localizeString(ResourceBundle rb, String key, String defaultValue) {
		if (rb == null || key == null) {
			return defaultValue;
		}
		try {
			return rb.getString(key);
		} catch (MissingResourceException e) {
			return defaultValue;
		}
	}
}
