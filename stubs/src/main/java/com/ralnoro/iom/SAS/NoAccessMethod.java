/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): NoAccessMethod. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS;

public class NoAccessMethod extends org.omg.CORBA.UserException {
	public NoAccessMethod() { super(); }
	public NoAccessMethod(String reason) { super(reason); }
}
