/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): GetError. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS.IOptionServicePackage;

public enum GetError {
	/** 0: read, with a warning. */
	GetErrorWarning,
	/** The option is not known. */
	GetErrorNotFound;

	public int value() { return ordinal(); }
}
