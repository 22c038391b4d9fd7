/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): ShortSeqHolder. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMDefs;

public final class ShortSeqHolder {
	public short[] value;

	public ShortSeqHolder() {}
}
