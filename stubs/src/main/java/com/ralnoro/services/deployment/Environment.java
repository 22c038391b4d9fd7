/* Stand-in for the vendor platform's deployment environment: the system properties the services start with (see README, "Stand-ins"). */
package com.ralnoro.services.deployment;

import java.util.Properties;

public class Environment {
	private final Properties properties;

	/** The environment of this process: its system properties. */
	public Environment() {
		this.properties = (Properties) System.getProperties().clone();
	}

	public String getProperty(String name) {
		return properties.getProperty(name);
	}
}
