/*
 * Enumerates the five kinds of emerging issues graphs as fixed constants with ordinals one to
 * five. Display text is looked up through getBundleString with the key GraphType.<name>.txt.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * The kinds of emerging issues graphs.
 */
public class GraphType extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final GraphType BASELINE = new GraphType(1, "BASELINE");
	public static final GraphType MODEL_A = new GraphType(2, "MODEL_A");
	public static final GraphType THRESHOLD = new GraphType(3, "THRESHOLD");
	public static final GraphType WU_MEEKER = new GraphType(4, "WU_MEEKER");
	public static final GraphType EIMATRIX = new GraphType(5, "EIMATRIX");

	/**
	 * Private, so no code outside this class can create graph types beyond these five.
	 */
	private GraphType(int ord, String strRep) {
		super(ord, strRep);
	}

	protected String getStringResource(String rbKey, Locale locale) {
		return getBundleString(GraphType.class, "GraphType." + rbKey + ".txt", locale);
	}
}
