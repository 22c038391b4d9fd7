package com.ralnoro.analytics.mfg.warranty.coreapi.report.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * The state of a report: ready, being updated, failed, or out of date because its data or its
 * definition changed.
 */
public class ReportStatus extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final ReportStatus READY = new ReportStatus(1, "READY");
	public static final ReportStatus UPDATING = new ReportStatus(2, "UPDATING");
	public static final ReportStatus ERROR = new ReportStatus(3, "ERROR");
	public static final ReportStatus OUTDATED_DATA = new ReportStatus(4, "OUTDATED_DATA");
	public static final ReportStatus OUTDATED_DEF = new ReportStatus(5, "OUTDATED_DEF");

	private ReportStatus(int ord, String strRep) {
		super(ord, strRep);
	}

	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
