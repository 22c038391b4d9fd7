/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): NoMember. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS.ILibrefPackage;

public class NoMember extends org.omg.CORBA.UserException {
	public NoMember() { super(); }
	public NoMember(String reason) { super(reason); }
}
