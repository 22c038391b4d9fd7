/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): CP_ID, the identifier of a connection point (an event interface). A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMDefs;

import java.util.Arrays;

public final class CP_ID implements org.omg.CORBA.portable.IDLEntity {
	public byte[] data;

	public CP_ID() {}

	public CP_ID(byte[] data) { this.data = data; }

	@Override
	public boolean equals(Object o) { return o instanceof CP_ID && Arrays.equals(data, ((CP_ID) o).data); }

	@Override
	public int hashCode() { return Arrays.hashCode(data); }
}
