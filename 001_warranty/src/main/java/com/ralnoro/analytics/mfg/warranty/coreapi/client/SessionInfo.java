package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.security.client.UserAttributes;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.LocaleDescriptor;

import java.io.Serializable;
import java.util.Locale;
import java.util.UUID;

/**
 * The state of one user session that goes with every call to the mid-tier: session id, user,
 * locale, privileges, user attributes and session properties. Built by WarrantyAnalysisApplication
 * at logon.
 */
public class SessionInfo implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final String _sessionId;
	private final UserIdentity _userIdentity;
	private final long _startTime = System.currentTimeMillis();
	private LocaleDescriptor _localeDescriptor;
	private Locale _locale;
	private UserPrivs _userPrivs;
	private UserAttributes _userAttributes;
	private boolean _webClient;
	private String _exitMethod;

	public SessionInfo(UserIdentity userIdentity, Locale locale) {
		_sessionId = UUID.randomUUID().toString();
		_userIdentity = userIdentity;
		_locale = locale;
	}

	public String getSessionId() {
		return _sessionId;
	}

	public UserIdentity getUserIdentity() {
		return _userIdentity;
	}

	public String getUserUniqueName() {
		return _userIdentity.getInternalRep();
	}

	public String getUserDisplayName() {
		return _userIdentity.getUserDisplayName();
	}

	/**
	 * Logon time in milliseconds since the epoch.
	 */
	public long getStartTime() {
		return _startTime;
	}

	public Locale getLocale() {
		return _locale;
	}

	/**
	 * True when the given locale differs from the session's.
	 */
	public boolean hasChanged(Locale locale) {
		return locale != null && !locale.equals(_locale);
	}

	/**
	 * Sets the session locale to the descriptor's; a null descriptor is ignored.
	 */
	public void setLocaleDescriptor(LocaleDescriptor descriptor) {
		if (descriptor != null) {
			_localeDescriptor = descriptor;
			_locale = descriptor.getLocale();
		}
	}

	public UserPrivs getUserPrivs() {
		return _userPrivs;
	}

	public void setUserPrivs(UserPrivs privs) {
		_userPrivs = privs;
	}

	public void setUserAttributes(UserAttributes attributes) {
		_userAttributes = attributes;
	}

	/**
	 * The user's directory, or null before the user attributes are known.
	 */
	public String getUserDirectoryName() {
		return _userAttributes == null ? null : _userAttributes.getDirectoryName();
	}

	public String getUserCurrencyCode() {
		return _userAttributes == null ? null : _userAttributes.getCurrencyCode();
	}

	public boolean isWebClient() {
		return _webClient;
	}

	public void setWebClient(boolean webClient) {
		_webClient = webClient;
	}

	/**
	 * The resource key of how the session ended (timeout, logout...).
	 */
	public String getExitMethod() {
		return _exitMethod;
	}

	public void setExitMethod(String exitMethod) {
		_exitMethod = exitMethod;
	}

	/**
	 * A session setting (for example "wrtyanl.lib.override.eiout"): the JVM system property of
	 * that name when set, otherwise defaultValue.
	 */
	public Object getSessionProperty(String name, Object defaultValue) {
		String value = System.getProperty(name);
		return value == null ? defaultValue : value;
	}

	/**
	 * Copies of a session (as a remote client sends it with each call) equal the session.
	 */
	public boolean equals(Object o) {
		return o instanceof SessionInfo && _sessionId.equals(((SessionInfo) o)._sessionId);
	}

	public int hashCode() {
		return _sessionId.hashCode();
	}

	public String toString() {
		return "SessionInfo[" + _sessionId + ", " + getUserUniqueName() + ", " + _locale + "]";
	}
}
