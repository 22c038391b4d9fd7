/* Stand-in for the vendor platform's user profile: the preferences of a signed-in user from the users file (see README, "Stand-ins"). Not a vendor class name. */
package com.ralnoro.services.user;

import com.ralnoro.preferences.ConfigurationPropertiesException;
import com.ralnoro.preferences.SASProfileInterface;
import com.ralnoro.services.security.AuthenticationService;

import java.util.Locale;

/**
 * The profile of a user: the same preferences (locale and theme, from the users file) for every
 * application name.
 */
class UserProfile implements ProfileInterface, SASProfileInterface {
	private final String userId;

	UserProfile(String userId) {
		this.userId = userId;
	}

	public Object getProfile(String applicationName) {
		return this;
	}

	public Locale getLocale() throws ConfigurationPropertiesException {
		String locale = AuthenticationService.getDefault().getUserSetting(userId, "locale");
		if (locale == null || locale.trim().isEmpty()) {
			return Locale.getDefault();
		}
		String[] parts = locale.trim().split("[_-]");
		if (!parts[0].matches("[A-Za-z]{2,8}")) {
			throw new ConfigurationPropertiesException("The locale of user " + userId + " is not valid: " + locale);
		}
		return parts.length == 1 ? new Locale(parts[0]) : parts.length == 2 ? new Locale(parts[0], parts[1])
			: new Locale(parts[0], parts[1], parts[2]);
	}

	public String getTheme() {
		return AuthenticationService.getDefault().getUserSetting(userId, "theme");
	}
}
