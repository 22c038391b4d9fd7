/*
 * Holds a user's stored attributes as a serializable value, the result of the security service's
 * refreshUserAttributes. The constructor sets six fields; all but the person metadata name can be
 * changed later through setters, and the trusted user's currency code is set only by its own
 * setter.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.security.client;

import java.io.Serializable;

/**
 * The stored attributes of a user: metadata person name, resolved user id, directory, server
 * name and path, and currency code.
 */
public class UserAttributes implements Serializable {
	private static final long serialVersionUID = 16448L;

	private String _personMetadataName;
	private String _resolvedUserId;
	private String _directoryName;
	private String _serverName;
	private String _serverPath;
	private String _currencyCode;
	/**
	 * Left null by the constructor; only setsastrustCurrCode sets it.
	 */
	private String _sastrustCurrCode;

	public UserAttributes(String personMetadataName, String resolvedUserId, String directoryName,
			String serverName, String serverPath, String currencyCode) {
		_personMetadataName = personMetadataName;
		_resolvedUserId = resolvedUserId;
		_directoryName = directoryName;
		_serverName = serverName;
		_serverPath = serverPath;
		_currencyCode = currencyCode;
	}

	/**
	 * Fixed at construction, since the person metadata name has no setter.
	 */
	public String getPersonMetadataName() {
		return _personMetadataName;
	}

	public String getResolvedUserId() {
		return _resolvedUserId;
	}

	public void setResolvedUserId(String resolvedUserId) {
		_resolvedUserId = resolvedUserId;
	}

	public String getDirectoryName() {
		return _directoryName;
	}

	public void setDirectoryName(String directoryName) {
		_directoryName = directoryName;
	}

	public String getServerName() {
		return _serverName;
	}

	public void setServerName(String serverName) {
		_serverName = serverName;
	}

	public String getServerPath() {
		return _serverPath;
	}

	public void setServerPath(String serverPath) {
		_serverPath = serverPath;
	}

	public String getCurrencyCode() {
		return _currencyCode;
	}

	/**
	 * Sets the user's own currency code; the trusted user's code stays in its separate field.
	 */
	public void setCurrencyCode(String currencyCode) {
		_currencyCode = currencyCode;
	}

	/**
	 * The currency code of the trusted (system) user, kept with the user's own attributes.
	 */
	public void setsastrustCurrCode(String currencyCode) {
		_sastrustCurrCode = currencyCode;
	}
}
