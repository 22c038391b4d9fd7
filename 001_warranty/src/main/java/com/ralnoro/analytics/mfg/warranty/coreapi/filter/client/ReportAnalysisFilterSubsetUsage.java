/*
 * Adds to the analysis usage of a filter subset the report's description, its analysis type and
 * whether it is published. All three are set after construction and start as null, null and false.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;

/**
 * Use of a filter subset by a report's analysis.
 */
public class ReportAnalysisFilterSubsetUsage extends AnalysisFilterSubsetUsage {
	private static final long serialVersionUID = 16448L;

	private String _reportDescription;
	private AnalysisType _analysisType;
	private boolean _published;

	public String getReportDescription() {
		return _reportDescription;
	}

	public void setReportDescription(String d) {
		_reportDescription = d;
	}

	public AnalysisType getAnalysisType() {
		return _analysisType;
	}

	public void setAnalysisType(AnalysisType t) {
		_analysisType = t;
	}

	public void setPublished(boolean b) {
		_published = b;
	}
}
