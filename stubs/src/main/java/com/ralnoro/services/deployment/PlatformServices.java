/* Stand-in for the vendor platform's services configuration holder (see README, "Stand-ins"). */
package com.ralnoro.services.deployment;

public final class PlatformServices {
	private static PlatformServicesConfiguration configuration;

	private PlatformServices() {
	}

	public static synchronized void setServicesConfiguration(PlatformServicesConfiguration config) {
		configuration = config;
	}

	public static synchronized PlatformServicesConfiguration getServicesConfiguration() {
		return configuration;
	}
}
