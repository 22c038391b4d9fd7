/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): DateTimeHolder. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMDefs;

public final class DateTimeHolder {
	public long value;

	public DateTimeHolder() {}
}
