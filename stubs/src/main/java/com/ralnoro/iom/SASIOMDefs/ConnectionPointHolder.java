/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): ConnectionPointHolder. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMDefs;

public final class ConnectionPointHolder {
	public ConnectionPoint value;

	public ConnectionPointHolder() {}
}
