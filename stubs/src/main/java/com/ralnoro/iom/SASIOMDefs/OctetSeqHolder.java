/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): OctetSeqHolder. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMDefs;

public final class OctetSeqHolder {
	public byte[] value;

	public OctetSeqHolder() {}
}
