/*
 * Defines the selection levels of a data action as enumerated-type constants. SINGLE is the only
 * one, and the private constructor prevents others.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * How much of a graph's data a data action acts on.
 */
public class SILKDataActionSelectionLevel extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	/**
	 * Ordinal 1, with string form SINGLE.
	 */
	public static final SILKDataActionSelectionLevel SINGLE = new SILKDataActionSelectionLevel(1, "SINGLE");

	private SILKDataActionSelectionLevel(int ord, String strRep) {
		super(ord, strRep);
	}

	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
