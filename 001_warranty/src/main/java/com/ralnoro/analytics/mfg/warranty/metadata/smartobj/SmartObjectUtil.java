package com.ralnoro.analytics.mfg.warranty.metadata.smartobj;

/**
 * Helpers for warranty smart objects.
 */
public class SmartObjectUtil {

	/**
	 * The name a smart object gets on the metadata server: the display name followed by the
	 * object's database key in brackets, so objects with the same display name still get distinct
	 * names. Characters the metadata server does not accept in names (/ \) become "_".
	 */
	public static String getUniqueExtIdBasedOMRName(String displayName, String databaseKey) {
		String name = displayName == null ? "" : displayName.trim().replace('/', '_').replace('\\', '_');
		return name + " [" + databaseKey + "]";
	}
}
