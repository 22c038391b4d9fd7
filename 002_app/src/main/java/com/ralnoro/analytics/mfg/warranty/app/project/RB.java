package com.ralnoro.analytics.mfg.warranty.app.project;

import com.ralnoro.util.RBBase;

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
	 * @param key The key of the resource to look up.
	 * @return The String resource that matches the given key.
	 */
	public static String getStringResource(String key)
	{
		return rb._getStringResource(key);
	}

}
