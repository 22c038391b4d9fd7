/* Stand-in for the vendor platform's authorization result: whether access is granted, and under which conditions (see README, "Stand-ins"). */
package com.ralnoro.services.information;

import java.io.Serializable;

public class AuthResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private final boolean authorized;
	private final String conditions;

	public AuthResult(boolean authorized, String conditions) {
		this.authorized = authorized;
		this.conditions = conditions;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	/** The conditions (row-level filters) the access is granted under, or null for none. */
	public String getConditions() {
		return conditions;
	}
}
