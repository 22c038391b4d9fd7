package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import java.io.Serializable;

/**
 * How an analysis is exported to a document: the header printed on it.
 */
public class ExportAnalysisOptions implements Serializable {
	private static final long serialVersionUID = 16448L;

	private String _reportHeader;

	public String getReportHeader() {
		return _reportHeader;
	}

	public void setReportHeader(String header) {
		_reportHeader = header;
	}
}
