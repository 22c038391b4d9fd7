/*
 * Defines the five choices for merging graph axis ranges, as enumerated-type constants.
 * SilkGraphicView starts from NONE.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * Which axes' data ranges are merged across the graphs of a view.
 */
public class DataRangeMergeType extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	/**
	 * Ordinals 1 to 5 run NONE, X, Y, Z, ALL, and each string form equals the constant name.
	 */
	public static final DataRangeMergeType NONE = new DataRangeMergeType(1, "NONE");
	public static final DataRangeMergeType X = new DataRangeMergeType(2, "X");
	public static final DataRangeMergeType Y = new DataRangeMergeType(3, "Y");
	public static final DataRangeMergeType Z = new DataRangeMergeType(4, "Z");
	public static final DataRangeMergeType ALL = new DataRangeMergeType(5, "ALL");

	private DataRangeMergeType(int ord, String strRep) {
		super(ord, strRep);
	}

	/**
	 * Returns null for any resource key and locale.
	 */
	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
