/*
 * Defines the five run states of an analysis as enumerated-type constants, each built once with an
 * ordinal and its string form; the private constructor keeps the set closed.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * The run state of an analysis.
 */
public class AnalysisStatus extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	/**
	 * Ordinals run 1 to 5 in this order, and each string form equals its constant's name.
	 */
	public static final AnalysisStatus NOT_READY = new AnalysisStatus(1, "NOT_READY");
	public static final AnalysisStatus SUBMITTED = new AnalysisStatus(2, "SUBMITTED");
	public static final AnalysisStatus UPDATING = new AnalysisStatus(3, "UPDATING");
	public static final AnalysisStatus READY = new AnalysisStatus(4, "READY");
	public static final AnalysisStatus ERROR = new AnalysisStatus(5, "ERROR");

	private AnalysisStatus(int ord, String strRep) {
		super(ord, strRep);
	}

	/**
	 * Returns null for every key and locale.
	 */
	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
