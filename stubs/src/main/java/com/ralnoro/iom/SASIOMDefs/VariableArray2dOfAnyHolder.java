/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): VariableArray2dOfAnyHolder. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMDefs;

public final class VariableArray2dOfAnyHolder {
	public org.omg.CORBA.Any[][] value;

	public VariableArray2dOfAnyHolder() {}
}
