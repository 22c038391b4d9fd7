/* Stand-in for the vendor platform's privileged action reading a system property (see README, "Stand-ins"). */
package com.ralnoro.services.util;

import java.security.PrivilegedAction;

public class GetPropertyAction implements PrivilegedAction<Object> {
	private final String name;

	public GetPropertyAction(String name) {
		this.name = name;
	}

	public Object run() {
		return System.getProperty(name);
	}
}
