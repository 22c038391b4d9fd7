/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): EmptySet. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASMDX;

public class EmptySet extends org.omg.CORBA.UserException {
	public EmptySet() { super(); }
	public EmptySet(String reason) { super(reason); }
}
