/* Stand-in for the vendor platform's unique identifier generator (see README, "Stand-ins"). */
package com.ralnoro.util;

import java.util.UUID;

/** Makes globally unique identifiers. */
public final class Guid {
	private Guid() {
	}

	/** A new unique identifier: 32 upper-case hexadecimal digits. */
	public static String makeGuid() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
