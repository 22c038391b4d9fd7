/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): GenericError. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMDefs;

public class GenericError extends org.omg.CORBA.UserException {
	public GenericError() { super(); }
	public GenericError(String reason) { super(reason); }
}
