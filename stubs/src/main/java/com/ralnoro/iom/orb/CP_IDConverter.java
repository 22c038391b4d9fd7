/* Stand-in for the vendor's ORB utilities: CP_IDConverter, connection point identifier of an interface id. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.orb;

import com.ralnoro.iom.SASIOMDefs.CP_ID;
import java.nio.charset.StandardCharsets;

public final class CP_IDConverter {
	private CP_IDConverter() {}

	/** The identifier derived from the repository id of the event interface (name-based UUID bytes). */
	public static CP_ID stringToCP_ID(String id) {
		java.util.UUID u = java.util.UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8));
		return new CP_ID(java.nio.ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array());
	}
}
