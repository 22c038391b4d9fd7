/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): ResultSetTypeSeqHolder. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASMDX;

public final class ResultSetTypeSeqHolder {
	public ResultSetType[] value;

	public ResultSetTypeSeqHolder() {}
}
