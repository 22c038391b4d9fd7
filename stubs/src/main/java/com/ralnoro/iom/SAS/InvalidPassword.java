/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): InvalidPassword. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS;

public class InvalidPassword extends org.omg.CORBA.UserException {
	public InvalidPassword() { super(); }
	public InvalidPassword(String reason) { super(reason); }
}
