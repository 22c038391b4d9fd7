/* Stand-in for the vendor platform's local (in-process) metadata object model (see README, "Stand-ins"): Util, password encoding and method lookup. */
package com.ralnoro.metadata;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Util {
	private static final String ENCODED = "{B64}";

	/** The text encoded for storing (not a cipher: it keeps passwords from being read at a glance); null stays null. */
	public static String safeEncrypt(String text) {
		return text == null || text.startsWith(ENCODED) ? text
			: ENCODED + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The public method of the class with that name whose parameters accept the given types
	 * (null: no parameters).
	 */
	public Method findValidMethods(Class<?> type, String name, Class<?>[] parameterTypes) throws NoSuchMethodException {
		Class<?>[] wanted = parameterTypes == null ? new Class<?>[0] : parameterTypes;
		for (Method m : type.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == wanted.length) {
				boolean fits = true;
				for (int i = 0; i < wanted.length; i++) {
					fits &= wanted[i] == null || m.getParameterTypes()[i].isAssignableFrom(wanted[i]);
				}
				if (fits) {
					return m;
				}
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name);
	}
}
