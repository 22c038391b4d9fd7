/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): UUID, the 16-byte identifier of a server object. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMDefs;

import java.util.Arrays;

public final class UUID implements org.omg.CORBA.portable.IDLEntity {
	public byte[] data;

	public UUID() {}

	public UUID(byte[] data) { this.data = data; }

	/** A new random identifier. */
	public static UUID random() {
		java.util.UUID u = java.util.UUID.randomUUID();
		return new UUID(java.nio.ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array());
	}

	@Override
	public boolean equals(Object o) { return o instanceof UUID && Arrays.equals(data, ((UUID) o).data); }

	@Override
	public int hashCode() { return Arrays.hashCode(data); }

	@Override
	public String toString() { return com.ralnoro.iom.orb.UUIDConverter.uuidToString(this); }
}
