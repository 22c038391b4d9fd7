package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * When the analyses of a project node run: now, later (in the batch window), or not at all (saved only).
 */
public class AnalysisBatchType extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final AnalysisBatchType NOW = new AnalysisBatchType(1, "NOW");
	public static final AnalysisBatchType LATER = new AnalysisBatchType(2, "LATER");
	public static final AnalysisBatchType SAVE_ONLY = new AnalysisBatchType(3, "SAVE_ONLY");

	private AnalysisBatchType(int ord, String strRep) {
		super(ord, strRep);
	}

	protected String getStringResource(String rbKey, Locale locale) {
		return RB.getStringResource("AnalysisBatchType." + rbKey + ".txt", locale);
	}
}
