/* Stand-in for the vendor platform's configuration service interface: the settings of an application (see README, "Stand-ins"). */
package com.ralnoro.framework.config;

import java.util.Properties;

public interface ConfigurationServiceInterface {
	/** The settings of the application, or null when it has none. */
	Properties getSettings(String applicationName);
}
