/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): InvalidEngine. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS.IDataServicePackage;

public class InvalidEngine extends org.omg.CORBA.UserException {
	public InvalidEngine() { super(); }
	public InvalidEngine(String reason) { super(reason); }
}
