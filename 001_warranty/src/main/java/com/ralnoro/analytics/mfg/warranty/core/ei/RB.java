package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 *
 * The impl of the static resource bundle class.  see RBBase in the Utils project
 *
 *
 */
public final class RB extends RBBase
{

	/**
	 * Single shared instance that every static getter delegates to; it is created when the class
	 * loads.
	 */
	private static RB rb = new RB();

	public RB()
	{
		super("Resources");
	}

	/**
	 *
	 *
	 * @param prefix The prefix of the resource to look up.
	 * @param suffix The suffix of the resource to look up.
	 * @return The String resource that matches the given prefix and suffix.
	 */
	public static String getStringResource(String prefix, String suffix)
	{
		// The key is the plain concatenation with no separator added, e.g. prefix "export." and
		// suffix "title" look up "export.title".
		return rb._getStringResource(prefix+suffix);
	}

	/**
	 *
	 *
	 * @param prefix The prefix of the resource to look up.
	 * @param suffix The suffix of the resource to look up.
	 * @param locale The locale to retrieve the resource for.
	 * @return The String resource that matches the given prefix and suffix.
	 */
	public static String getStringResource(String prefix, String suffix, Locale locale)
	{
		// Same key rule as above, resolved for the given locale.
		return rb._getStringResource(prefix+suffix, locale);
	}

	/**
	 *
	 *
	 * @param key The key of the resource to look up.
	 * @return The String resource that matches the given key.
	 * @throws MissingResourceException when the bundle has no such key (as ResourceBundle.getString)
	 */
	public static String getStringResource(String key)
	{
		String text = rb._getStringResource(key);
		if (text == null)
		{
			throw new MissingResourceException("No resource " + key, RB.class.getName(), key);
		}
		return text;
	}

	/**
	 *
	 *
	 * @param key The key of the resource to look up.
	 * @param locale The locale to retrieve the resource for.
	 * @return The String resource that matches the given key.
	 */
	public static String getStringResource(String key, Locale locale)
	{
		return rb._getStringResource(key, locale);
	}

	/**
	 *
	 * @return The resource bundle corresponding to the current Locale
	 */
	public static ResourceBundle getResources()
	{
		return rb._getResources();
	}

}
