package com.ralnoro.analytics.mfg.warranty.webapp.lpage.user;

/**
 * The login (user id, encoded password) of the primary identity of a portal user.
 */
final class UserCredential implements UserCredentialInterface {

	private static final long serialVersionUID = 1L;

	private final String _userId;
	private final String _password;

	/**
	 * @param userId the user id
	 * @param password the encoded password
	 * @param domain the authentication domain of the identity; the warranty application signs the
	 *            user on with the user id and password only
	 */
	UserCredential(String userId, String password, String domain) {
		_userId = userId;
		_password = password;
	}

	public String getUserId() {
		return _userId;
	}

	public String getUserPassword() {
		return _password;
	}
}
