/*
 * Two constants tell whether an input field takes single values (NONE) or from-to ranges
 * (FROM_TO).
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * Whether an input field takes single values or from-to ranges.
 */
public class RangeType extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final RangeType NONE = new RangeType(1, "NONE");
	public static final RangeType FROM_TO = new RangeType(2, "FROM_TO");

	private RangeType(int ord, String strRep) {
		super(ord, strRep);
	}

	/**
	 * No resource text is looked up, so no localized label is supplied for either constant.
	 */
	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
