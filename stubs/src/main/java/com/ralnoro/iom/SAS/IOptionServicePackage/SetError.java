/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): SetError. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS.IOptionServicePackage;

public enum SetError {
	/** 0: set, with a warning. */
	SetErrorWarning,
	SetErrorFailed;

	public int value() { return ordinal(); }
}
