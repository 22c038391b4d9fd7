package com.ralnoro.analytics.mfg.warranty.dcwebapp.pojo;

/**
 * Describes one automated emerging issues child report as the report tracking table holds it:
 * its report id, execution status, analysis name and report description.
 */
public class EIAutoChildReportInfo {

	private String reportId;
	private String status;
	private String analysisName;
	private String reportDescr;

	public EIAutoChildReportInfo(String reportId, String status, String analysisName, String reportDescr) {
		this.reportId = reportId;
		this.status = status;
		this.analysisName = analysisName;
		this.reportDescr = reportDescr;
	}

	public String getReportId() {
		return reportId;
	}

	public String getStatus() {
		return status;
	}

	public String getAnalysisName() {
		return analysisName;
	}

	public String getReportDescr() {
		return reportDescr;
	}

}
