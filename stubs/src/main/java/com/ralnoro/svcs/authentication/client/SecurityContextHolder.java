/* Stand-in for the vendor platform's holder of the current thread's security context (see README, "Stand-ins"). */
package com.ralnoro.svcs.authentication.client;

public final class SecurityContextHolder {
	private SecurityContextHolder() {
	}

	/** Nothing in this process reads the context back, so it is not kept. */
	public static void setSecurityContext(SecurityContext securityContext) {
	}
}
