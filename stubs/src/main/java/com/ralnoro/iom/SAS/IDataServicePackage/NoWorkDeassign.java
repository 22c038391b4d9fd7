/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): NoWorkDeassign. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS.IDataServicePackage;

public class NoWorkDeassign extends org.omg.CORBA.UserException {
	public NoWorkDeassign() { super(); }
	public NoWorkDeassign(String reason) { super(reason); }
}
