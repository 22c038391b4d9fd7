/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): InvalidPName. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS;

public class InvalidPName extends org.omg.CORBA.UserException {
	public InvalidPName() { super(); }
	public InvalidPName(String reason) { super(reason); }
}
