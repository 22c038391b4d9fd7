/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): InvalidMask. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASMDX;

public class InvalidMask extends org.omg.CORBA.UserException {
	public InvalidMask() { super(); }
	public InvalidMask(String reason) { super(reason); }
}
