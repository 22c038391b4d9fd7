/*
 * Offers two fixed choices of which New Model results to list, all or the user's, with ordinals
 * one and two; display text is looked up through getBundleString with the key
 * NewModelResultFilter.<name>.txt.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * Which New Model results are listed: all, or the user's.
 */
public class NewModelResultFilter extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final NewModelResultFilter ALL_RESULTS = new NewModelResultFilter(1, "ALL_RESULTS");
	public static final NewModelResultFilter MY_RESULTS = new NewModelResultFilter(2, "MY_RESULTS");

	private NewModelResultFilter(int ord, String strRep) {
		super(ord, strRep);
	}

	protected String getStringResource(String rbKey, Locale locale) {
		return getBundleString(NewModelResultFilter.class, "NewModelResultFilter." + rbKey + ".txt", locale);
	}
}
