/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): BooleanSeqHolder. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMDefs;

public final class BooleanSeqHolder {
	public boolean[] value;

	public BooleanSeqHolder() {}
}
