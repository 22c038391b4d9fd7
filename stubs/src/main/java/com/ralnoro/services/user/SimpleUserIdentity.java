/* Stand-in for the vendor platform's simple user identity: user id, password and domain (see README, "Stand-ins"). */
package com.ralnoro.services.user;

import java.io.Serializable;

public class SimpleUserIdentity implements UserIdentityInterface, Serializable {
	private static final long serialVersionUID = 1L;

	private final String principal;
	private final String credential;
	private final String domain;
	private final boolean primary;

	public SimpleUserIdentity(String principal, String credential, String domain, boolean primary) {
		this.principal = principal;
		this.credential = credential;
		this.domain = domain;
		this.primary = primary;
	}

	public Object getPrincipal() {
		return principal;
	}

	public Object getCredential() {
		return credential;
	}

	public String getDomain() {
		return domain;
	}

	/** Whether this is the identity the user signed in with. */
	public boolean isPrimary() {
		return primary;
	}

	@Override
	public String toString() {
		return "SimpleUserIdentity[" + principal + "@" + domain + (primary ? ", primary" : "") + "]";
	}
}
