/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): LongSeqHolder. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMDefs;

public final class LongSeqHolder {
	public int[] value;

	public LongSeqHolder() {}
}
