package com.ralnoro.analytics.mfg.warranty.coreapi.util.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;

/**
 * Simulated access restriction, used when information map security is off: an object whose name
 * starts with the prefix given by the system property "wrtyanl.fakeRestrictedAccess.prefix" is
 * treated as not viewable. Without the property nothing is restricted.
 */
public class FakeRestrictedAccessUtil {

	public static final String PREFIX_PROPERTY = "wrtyanl.fakeRestrictedAccess.prefix";

	public static boolean shouldRestrictView(Report report) {
		return report != null && isRestrictedName(report.getName());
	}

	public static boolean shouldRestrictView(Analysis analysis) {
		return analysis != null && isRestrictedName(analysis.getName());
	}

	private static boolean isRestrictedName(String name) {
		String prefix = System.getProperty(PREFIX_PROPERTY);
		return prefix != null && prefix.length() > 0 && name != null && name.startsWith(prefix);
	}
}
