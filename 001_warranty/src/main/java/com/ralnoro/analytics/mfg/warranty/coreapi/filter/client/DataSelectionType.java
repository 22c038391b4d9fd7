package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * The two groups of data a data selection can select: products and claims (events).
 */
public class DataSelectionType extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final DataSelectionType PRODUCT = new DataSelectionType(1, "PRODUCT");
	public static final DataSelectionType CLAIM = new DataSelectionType(2, "CLAIM");

	private DataSelectionType(int ord, String strRep) {
		super(ord, strRep);
	}

	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
