/*
 * Defines the three controls a view filter can be shown with, as enumerated-type constants that
 * can only be created here because the constructor is private.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * The control a view filter is shown with.
 */
public class AnalysisViewFilterControlType extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	/**
	 * Ordinals 1 to 3 in this order, and each string form matches the constant name.
	 */
	public static final AnalysisViewFilterControlType SLIDER = new AnalysisViewFilterControlType(1, "SLIDER");
	public static final AnalysisViewFilterControlType CHECKBOX = new AnalysisViewFilterControlType(2, "CHECKBOX");
	public static final AnalysisViewFilterControlType RADIO_BTN = new AnalysisViewFilterControlType(3, "RADIO_BTN");

	private AnalysisViewFilterControlType(int ord, String strRep) {
		super(ord, strRep);
	}

	/**
	 * Supplies no resource text: it returns null for any key and locale.
	 */
	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
