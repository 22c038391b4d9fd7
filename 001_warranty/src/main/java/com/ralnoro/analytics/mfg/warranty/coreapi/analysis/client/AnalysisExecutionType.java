package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * Whether an analysis runs on its own data selection (parent) or on a subset drilled from another analysis (child).
 */
public class AnalysisExecutionType extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final AnalysisExecutionType PARENT = new AnalysisExecutionType(1, "PARENT");
	public static final AnalysisExecutionType CHILD = new AnalysisExecutionType(2, "CHILD");

	private AnalysisExecutionType(int ord, String strRep) {
		super(ord, strRep);
	}

	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
