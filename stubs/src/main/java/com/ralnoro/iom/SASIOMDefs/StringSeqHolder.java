/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): StringSeqHolder. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMDefs;

public final class StringSeqHolder {
	public String[] value;

	public StringSeqHolder() {}
}
