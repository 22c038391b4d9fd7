/*
 * Defines the data action kinds as enumerated-type constants. CHART, built with ordinal 1, is the
 * only one.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * The kinds of graph data action.
 */
public class SILKDataActionType extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final SILKDataActionType CHART = new SILKDataActionType(1, "CHART");

	private SILKDataActionType(int ord, String strRep) {
		super(ord, strRep);
	}

	/**
	 * Returns null for any key and locale.
	 */
	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
