/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): LNameNoAssign. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS;

public class LNameNoAssign extends org.omg.CORBA.UserException {
	public LNameNoAssign() { super(); }
	public LNameNoAssign(String reason) { super(reason); }
}
