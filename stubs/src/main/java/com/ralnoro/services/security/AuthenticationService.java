/* Stand-in for the vendor platform's authentication service: a plain sign-in against users and groups read from a properties file (see README, "Stand-ins"). */
package com.ralnoro.services.security;

import com.ralnoro.services.ServiceException;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Signs users in. The users and their groups are read from the file named by the system property
 * {@value #USERS_PROPERTY}, else from the resource {@value #USERS_RESOURCE}. For each user id:
 * <pre>
 * &lt;id&gt;.password = the password (required)
 * &lt;id&gt;.name     = display name [the id]
 * &lt;id&gt;.groups   = comma-separated group names (every user is also in PUBLIC)
 * &lt;id&gt;.roles    = comma-separated role names
 * &lt;id&gt;.domain   = authentication domain [DefaultAuth]
 * &lt;id&gt;.locale   = locale, e.g. en_US [the default locale]
 * &lt;id&gt;.theme    = preferred theme name [none]
 * </pre>
 * A one-time password handed out by {@link #generateOneTimePassword} signs its user in once.
 */
public class AuthenticationService implements AuthenticationServiceInterface {
	public static final String USERS_PROPERTY = "com.ralnoro.services.users";
	public static final String USERS_RESOURCE = "/com/ralnoro/services/users.properties";
	public static final String DEFAULT_DOMAIN = "DefaultAuth";

	private static AuthenticationService defaultService;

	private final Properties users;
	private final Map<String, String> oneTimePasswords = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();

	public AuthenticationService(Properties users) {
		this.users = users;
	}

	/** The service on the users file; read once. */
	public static synchronized AuthenticationService getDefault() {
		if (defaultService == null) {
			Properties users = new Properties();
			String file = System.getProperty(USERS_PROPERTY);
			try (InputStream in = file != null ? Files.newInputStream(Paths.get(file))
				: AuthenticationService.class.getResourceAsStream(USERS_RESOURCE)) {
				if (in == null) {
					throw new IllegalStateException("resource " + USERS_RESOURCE + " not found");
				}
				users.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("cannot read the users file: " + e.getMessage(), e);
			}
			defaultService = new AuthenticationService(users);
		}
		return defaultService;
	}

	/**
	 * Checks the user's password (or a one-time password of the user). A password encoded as
	 * {SAS001}... or {BASE64}... (SasPasswordString) is decoded before it is compared.
	 *
	 * @throws ServiceException when the user is unknown or the password is wrong
	 */
	public synchronized void authenticate(String userId, String password) throws ServiceException {
		String expected = userId == null ? null : users.getProperty(userId + ".password");
		password = decoded(password);
		if (expected != null && password != null) {
			if (expected.equals(password)) {
				return;
			}
			if (userId.equals(oneTimePasswords.remove(password))) {
				return;
			}
		}
		throw new ServiceException("The user id or the password is not valid: " + userId);
	}

	/** The plain password of an encoded one ({SAS001}/{BASE64} prefix); other values as they are. */
	private static String decoded(String password) throws ServiceException {
		if (password == null || !password.startsWith("{")) {
			return password;
		}
		String u = password.toUpperCase(Locale.ROOT);
		if (!u.startsWith("{SAS001}") && !u.startsWith("{BASE64}")) {
			return password;
		}
		try {
			return SasPasswordString.decode(password);
		} catch (SasPasswordEncodingException e) {
			throw new ServiceException("The password is not validly encoded");
		}
	}

	/** A password good for one sign-in of the (already signed in) user. */
	public synchronized String generateOneTimePassword(String userId) {
		byte[] bytes = new byte[18];
		random.nextBytes(bytes);
		String password = "otp-" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		oneTimePasswords.put(password, userId);
		return password;
	}

	/** A setting of the user (name, groups, roles, domain, locale, theme), or null. */
	public String getUserSetting(String userId, String setting) {
		return users.getProperty(userId + "." + setting);
	}

	/** The groups of the user, PUBLIC last. */
	public List<String> getGroups(String userId) {
		List<String> groups = new ArrayList<String>();
		String list = getUserSetting(userId, "groups");
		if (list != null) {
			for (String group : list.split(",")) {
				if (!group.trim().isEmpty() && !groups.contains(group.trim())) {
					groups.add(group.trim());
				}
			}
		}
		if (!groups.contains("PUBLIC")) {
			groups.add("PUBLIC");
		}
		return Collections.unmodifiableList(groups);
	}
}
