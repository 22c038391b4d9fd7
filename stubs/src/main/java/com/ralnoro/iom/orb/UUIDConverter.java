/* Stand-in for the vendor's ORB utilities: UUIDConverter, text form of a server UUID. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.orb;

import com.ralnoro.iom.SASIOMDefs.UUID;

public final class UUIDConverter {
	private UUIDConverter() {}

	/** The usual 8-4-4-4-12 hex form of the 16 bytes; "null" for a missing identifier. */
	public static String uuidToString(UUID uuid) {
		if (uuid == null || uuid.data == null) return "null";
		StringBuilder b = new StringBuilder(36);
		for (int i = 0; i < uuid.data.length; i++) {
			if (i == 4 || i == 6 || i == 8 || i == 10) b.append('-');
			b.append(String.format("%02X", uuid.data[i] & 0xff));
		}
		return b.toString();
	}
}
