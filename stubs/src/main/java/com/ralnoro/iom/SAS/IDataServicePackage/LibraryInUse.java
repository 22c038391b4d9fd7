/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): LibraryInUse. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS.IDataServicePackage;

public class LibraryInUse extends org.omg.CORBA.UserException {
	public LibraryInUse() { super(); }
	public LibraryInUse(String reason) { super(reason); }
}
