/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): InvalidLName. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS;

public class InvalidLName extends org.omg.CORBA.UserException {
	public InvalidLName() { super(); }
	public InvalidLName(String reason) { super(reason); }
}
