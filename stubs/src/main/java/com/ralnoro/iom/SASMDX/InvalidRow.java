/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): InvalidRow. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASMDX;

public class InvalidRow extends org.omg.CORBA.UserException {
	public InvalidRow() { super(); }
	public InvalidRow(String reason) { super(reason); }
}
