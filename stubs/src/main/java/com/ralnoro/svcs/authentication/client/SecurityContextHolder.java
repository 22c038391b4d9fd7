/* Stand-in for the vendor platform's holder of the current thread's security context (see README, "Stand-ins"). */
package com.ralnoro.svcs.authentication.client;

public final class SecurityContextHolder {
	private static final ThreadLocal<SecurityContext> CURRENT = new InheritableThreadLocal<SecurityContext>();

	private SecurityContextHolder() {
	}

	public static void setSecurityContext(SecurityContext securityContext) {
		CURRENT.set(securityContext);
	}

	public static SecurityContext getSecurityContext() {
		return CURRENT.get();
	}
}
