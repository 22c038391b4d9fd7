/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): UUIDSeqHolder. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMDefs;

public final class UUIDSeqHolder {
	public UUID[] value;

	public UUIDSeqHolder() {}
}
