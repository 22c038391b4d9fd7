/*
 * Three fixed levels of emerging-issue access, with ordinals 1 to 3. They compare equal by class
 * and ordinal through EnumeratedType.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import java.util.Locale;

/**
 * The level of access a user has to emerging issues.
 */
public class EIAccess extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final EIAccess FULL = new EIAccess(1, "FULL");
	public static final EIAccess RESTRICTED = new EIAccess(2, "RESTRICTED");
	public static final EIAccess DENIED = new EIAccess(3, "DENIED");

	private EIAccess(int ord, String strRep) {
		super(ord, strRep);
	}

	/**
	 * Returns null for every key, so the display text falls back to the internal name, such as
	 * FULL.
	 */
	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
