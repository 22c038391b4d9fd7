/* Stand-in for the vendor platform's security context: the signed-in user of the authentication client (see README, "Stand-ins"). */
package com.ralnoro.svcs.authentication.client;

import com.ralnoro.services.session.SessionContextInterface;

import java.io.Serializable;

public class SecurityContext implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String userId;
	private final transient SessionContextInterface sessionContext;

	public SecurityContext(String userId, SessionContextInterface sessionContext) {
		this.userId = userId;
		this.sessionContext = sessionContext;
	}

	public String getUserId() {
		return userId;
	}

	/** The platform session of the signed-in user. */
	public SessionContextInterface getSessionContext() {
		return sessionContext;
	}

	@Override
	public String toString() {
		return "SecurityContext[" + userId + "]";
	}
}
