/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): NoLibrary. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS.IDataServicePackage;

public class NoLibrary extends org.omg.CORBA.UserException {
	public NoLibrary() { super(); }
	public NoLibrary(String reason) { super(reason); }
}
