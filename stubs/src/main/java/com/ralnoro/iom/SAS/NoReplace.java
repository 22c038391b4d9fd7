/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): NoReplace. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS;

public class NoReplace extends org.omg.CORBA.UserException {
	public NoReplace() { super(); }
	public NoReplace(String reason) { super(reason); }
}
