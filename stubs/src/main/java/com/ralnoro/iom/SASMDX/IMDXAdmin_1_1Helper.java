/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): IMDXAdmin_1_1Helper. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASMDX;

public abstract class IMDXAdmin_1_1Helper {
	/** Narrows a server object to IMDXAdmin_1_1; null when the object does not offer it. */
	public static com.ralnoro.iom.SASMDX.IMDXAdmin_1_1 narrow(org.omg.CORBA.Object obj) {
		return obj instanceof com.ralnoro.iom.SASMDX.IMDXAdmin_1_1 ? (com.ralnoro.iom.SASMDX.IMDXAdmin_1_1) obj : null;
	}
}
