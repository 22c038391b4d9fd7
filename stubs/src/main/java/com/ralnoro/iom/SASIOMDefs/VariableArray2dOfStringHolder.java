/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): VariableArray2dOfStringHolder. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMDefs;

public final class VariableArray2dOfStringHolder {
	public String[][] value;

	public VariableArray2dOfStringHolder() {}
}
