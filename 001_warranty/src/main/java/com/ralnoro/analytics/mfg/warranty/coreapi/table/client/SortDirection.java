/*
 * Two fixed sort directions built on EnumeratedType with ordinals 1 and 2; the private constructor
 * keeps other code from making more.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * The direction a column is sorted in.
 */
public class SortDirection extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final SortDirection ASCENDING = new SortDirection(1, "ASCENDING");
	public static final SortDirection DESCENDING = new SortDirection(2, "DESCENDING");

	private SortDirection(int ord, String strRep) {
		super(ord, strRep);
	}

	/**
	 * Returns null for every key and locale.
	 */
	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
