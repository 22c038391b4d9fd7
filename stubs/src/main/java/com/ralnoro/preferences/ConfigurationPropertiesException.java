/* Stand-in for the vendor platform's exception for a missing or bad preference setting (see README, "Stand-ins"). */
package com.ralnoro.preferences;

public class ConfigurationPropertiesException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigurationPropertiesException(String message) {
		super(message);
	}
}
