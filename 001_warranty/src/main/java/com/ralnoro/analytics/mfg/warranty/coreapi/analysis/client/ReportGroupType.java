package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * The group of reports an analysis type belongs to: the main analyses or the emerging issues
 * analyses. The meta name is the stored name.
 */
public class ReportGroupType extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final ReportGroupType MAIN = new ReportGroupType(1, "MAIN");
	public static final ReportGroupType EMERGINGISSUES = new ReportGroupType(2, "EMERGINGISSUES");

	private static final ReportGroupType[] ALL = { MAIN, EMERGINGISSUES };

	private ReportGroupType(int ord, String strRep) {
		super(ord, strRep);
	}

	/** The group with the given meta name (case ignored), or null. */
	public static ReportGroupType getReportGroupTypeFromMetaName(String metaName) {
		for (int i = 0; i < ALL.length; i++) {
			if (ALL[i].toString(Locale.ROOT).equalsIgnoreCase(metaName)) {
				return ALL[i];
			}
		}
		return null;
	}

	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}
