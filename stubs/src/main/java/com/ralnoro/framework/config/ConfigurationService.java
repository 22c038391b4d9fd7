/* Stand-in for the vendor platform's configuration service: application settings from a properties file (see README, "Stand-ins"). Not a vendor class name; the web application's Spring context declares it. */
package com.ralnoro.framework.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Settings by application name, read from the file named by the system property
 * {@value #SETTINGS_PROPERTY}, else from the resource {@value #SETTINGS_RESOURCE}. A key
 * "&lt;application&gt;.&lt;setting&gt;" gives the setting of that application.
 */
public class ConfigurationService implements ConfigurationServiceInterface {
	public static final String SETTINGS_PROPERTY = "com.ralnoro.services.settings";
	public static final String SETTINGS_RESOURCE = "/com/ralnoro/services/settings.properties";

	private Properties all;

	private synchronized Properties all() {
		if (all == null) {
			Properties settings = new Properties();
			String file = System.getProperty(SETTINGS_PROPERTY);
			try (InputStream in = file != null ? Files.newInputStream(Paths.get(file))
				: ConfigurationService.class.getResourceAsStream(SETTINGS_RESOURCE)) {
				if (in == null) {
					throw new IllegalStateException("resource " + SETTINGS_RESOURCE + " not found");
				}
				settings.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("cannot read the settings file: " + e.getMessage(), e);
			}
			all = settings;
		}
		return all;
	}

	public Properties getSettings(String applicationName) {
		if (applicationName == null) {
			return null;
		}
		Properties settings = new Properties();
		String prefix = applicationName + ".";
		for (String key : all().stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				settings.setProperty(key.substring(prefix.length()), all().getProperty(key));
			}
		}
		return settings.isEmpty() ? null : settings;
	}
}
