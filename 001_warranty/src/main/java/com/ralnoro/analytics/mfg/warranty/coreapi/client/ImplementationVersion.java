package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import com.ralnoro.analytics.mfg.warranty.core.webapp.Version;

/**
 * The implementation version of the warranty client API: the one recorded in the manifest of the
 * JAR holding it (Implementation-Version), else, when the classes are not loaded from such a JAR,
 * the version the build gives the web application ({@link Version#getVersion()}).
 */
public class ImplementationVersion {

	/** Returned when no version is known at all. */
	public static final String UNKNOWN = "unknown";

	public static String getImplementationVersion() {
		Package p = ImplementationVersion.class.getPackage();
		String v = p == null ? null : p.getImplementationVersion();
		if (v == null) {
			v = Version.getVersion();
		}
		return v == null ? UNKNOWN : v;
	}
}
