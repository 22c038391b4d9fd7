package com.ralnoro.analytics.mfg.warranty.coreapi.client;

/**
 * The implementation version of the warranty client API, as recorded in the manifest of the JAR
 * holding it (Implementation-Version).
 */
public class ImplementationVersion {

	/** Returned when the classes are not loaded from a JAR with a version in its manifest. */
	public static final String UNKNOWN = "unknown";

	public static String getImplementationVersion() {
		Package p = ImplementationVersion.class.getPackage();
		String v = p == null ? null : p.getImplementationVersion();
		return v == null ? UNKNOWN : v;
	}
}
