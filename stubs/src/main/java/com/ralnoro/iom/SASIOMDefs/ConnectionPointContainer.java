/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): ConnectionPointContainer. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMDefs;

public interface ConnectionPointContainer extends org.omg.CORBA.Object {
	void FindConnectionPoint(CP_ID id, ConnectionPointHolder point);
}
