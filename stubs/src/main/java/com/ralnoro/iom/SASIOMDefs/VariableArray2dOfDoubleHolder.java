/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): VariableArray2dOfDoubleHolder. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMDefs;

public final class VariableArray2dOfDoubleHolder {
	public double[][] value;

	public VariableArray2dOfDoubleHolder() {}
}
