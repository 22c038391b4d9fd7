/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): ConnectionPoint. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMDefs;

public interface ConnectionPoint extends org.omg.CORBA.Object {
	void Advise(org.omg.CORBA.Object sink, org.omg.CORBA.IntHolder cookie);
	void Unadvise(int cookie);
}
