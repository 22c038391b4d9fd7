/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): NoSuchSession. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASMDX;

public class NoSuchSession extends org.omg.CORBA.UserException {
	public NoSuchSession() { super(); }
	public NoSuchSession(String reason) { super(reason); }
}
