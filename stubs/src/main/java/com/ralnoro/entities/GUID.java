/* Stand-in for the vendor platform's entity key generator (see README, "Stand-ins"). */
package com.ralnoro.entities;

import java.util.UUID;

/** Makes unique entity keys. */
public final class GUID {
	private GUID() {
	}

	/** A new unique key: 32 hexadecimal digits. */
	public static String newGUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
