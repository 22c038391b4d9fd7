package com.ralnoro.analytics.mfg.queue.misc;

import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.Locale;

/**
 * The credentials a job runs under: the user, the locale, the user's data directory and, for a
 * logged-in user, the user's session on the platform.
 */
public class ExecContext {

	private final String _userUniqueName;
	private final String _sessionId;
	private final Locale _userLocale;
	private final SessionContextInterface _session;
	private String _userDirectoryName;

	/**
	 * @param userUniqueName unique name of the user
	 * @param sessionId id of the user's session; null for a context that is not tied to a session
	 * @param userLocale locale of the user; the default locale when null
	 * @param userDirectoryName name of the user's data directory, may be null
	 * @param session the user's session on the platform, may be null
	 */
	public ExecContext(String userUniqueName, String sessionId, Locale userLocale, String userDirectoryName,
			SessionContextInterface session) {
		_userUniqueName = userUniqueName;
		_sessionId = sessionId;
		_userLocale = userLocale == null ? Locale.getDefault() : userLocale;
		_userDirectoryName = userDirectoryName;
		_session = session;
	}

	public String getUserUniqueName() {
		return _userUniqueName;
	}

	public String getSessionId() {
		return _sessionId;
	}

	public Locale getUserLocale() {
		return _userLocale;
	}

	public String getUserDirectoryName() {
		return _userDirectoryName;
	}

	/**
	 * Makes the job use another data directory than the user's own.
	 */
	public void overrideUserDirectoryName(String directoryName) {
		_userDirectoryName = directoryName;
	}

	/**
	 * @return the user's session on the platform, or null when the context has none
	 */
	public SessionContextInterface getSession() {
		return _session;
	}

	/**
	 * @return the user context of the session, or null when the context has no session
	 */
	public UserContextInterface getContext() {
		try {
			return _session == null ? null : _session.getUserContext();
		} catch (RemoteException e) {
			throw new IllegalStateException("Failed to reach the session of user " + _userUniqueName, e);
		}
	}

	public String toString() {
		return _userUniqueName + (_sessionId == null ? "" : "@" + _sessionId);
	}
}
