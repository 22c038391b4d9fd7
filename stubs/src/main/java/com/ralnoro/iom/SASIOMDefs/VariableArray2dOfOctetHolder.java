/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): VariableArray2dOfOctetHolder. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMDefs;

public final class VariableArray2dOfOctetHolder {
	public byte[][] value;

	public VariableArray2dOfOctetHolder() {}
}
