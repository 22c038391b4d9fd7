package com.ralnoro.analytics.mfg.warranty.coreapi.report.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;

/**
 * A report as read, with the ID of its analysis (loaded separately).
 */
public class ReportHolder implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final Report _report;
	private final ID _analysisID;

	public ReportHolder(Report report, ID analysisID) {
		_report = report;
		_analysisID = analysisID;
	}

	public Report getReport() {
		return _report;
	}

	public ID getAnalysisID() {
		return _analysisID;
	}
}
