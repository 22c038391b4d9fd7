/*
 * Closed set of three retrieval modes built on EnumeratedType, each with an ordinal and a name.
 * The name is what AnalysisOptionXMLStpTask sends as the s_mode parameter. The private constructor
 * keeps these constants the only instances.
 */
package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

public class AnalysisOptionsRetrievalMode extends EnumeratedType {
	private final static long serialVersionUID = 16448l;

	public final static AnalysisOptionsRetrievalMode ADMINDEFAULTS = new AnalysisOptionsRetrievalMode(
			1, "Defaults");
	public final static AnalysisOptionsRetrievalMode DSSPECIFIC = new AnalysisOptionsRetrievalMode(
			2, "DSSpecific");
	public final static AnalysisOptionsRetrievalMode STANDARD = new AnalysisOptionsRetrievalMode(
			3, "Standard");
	private String _modeName;

	private AnalysisOptionsRetrievalMode(int ord, String strRep) {
		super(ord, strRep);
		_modeName = strRep;
	}

	public String getModeName() {
		return _modeName;
	}

	/**
	 * Returns the mode name whatever the key or locale, so the text is not localized.
	 */
	protected String getStringResource(String rbKey, Locale locale) {
		return _modeName;
	}
}
