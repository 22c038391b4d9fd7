/*
 * Defines the two actions a selection can trigger on another view, as enumerated-type constants;
 * the private constructor keeps the set closed.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * What selecting data in a view does to another view: show it, or filter it.
 */
public class AnalysisViewSelectionHandlerActionType extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	/**
	 * Ordinal 1 is SHOW_VIEW and 2 is FILTER_VIEW, and the string forms equal the names.
	 */
	public static final AnalysisViewSelectionHandlerActionType SHOW_VIEW = new AnalysisViewSelectionHandlerActionType(1, "SHOW_VIEW");
	public static final AnalysisViewSelectionHandlerActionType FILTER_VIEW = new AnalysisViewSelectionHandlerActionType(2, "FILTER_VIEW");

	private AnalysisViewSelectionHandlerActionType(int ord, String strRep) {
		super(ord, strRep);
	}

	/**
	 * Returns null whatever key or locale is asked for.
	 */
	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
