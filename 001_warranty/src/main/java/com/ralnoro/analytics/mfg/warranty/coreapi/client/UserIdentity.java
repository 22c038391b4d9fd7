package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import java.io.Serializable;

/**
 * A user: the unique name (the internal representation, used as key) and the display name.
 * Identities are equal when their unique names are.
 */
public class UserIdentity implements Serializable {
	private static final long serialVersionUID = 16448L;

	private String _uniqueName;
	private String _displayName;

	public UserIdentity(String uniqueName, String displayName) {
		_uniqueName = uniqueName;
		_displayName = displayName;
	}

	public String getInternalRep() {
		return _uniqueName;
	}

	/**
	 * The display name, or the unique name when there is none.
	 */
	public String getUserDisplayName() {
		return _displayName == null ? _uniqueName : _displayName;
	}

	public boolean equals(Object o) {
		return o instanceof UserIdentity && String.valueOf(_uniqueName).equals(String.valueOf(((UserIdentity) o)._uniqueName));
	}

	public int hashCode() {
		return _uniqueName == null ? 0 : _uniqueName.hashCode();
	}

	public String toString() {
		return getUserDisplayName();
	}
}
