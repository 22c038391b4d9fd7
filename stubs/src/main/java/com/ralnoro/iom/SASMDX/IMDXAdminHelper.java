/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): IMDXAdminHelper. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASMDX;

public abstract class IMDXAdminHelper {
	/** Narrows a server object to IMDXAdmin; null when the object does not offer it. */
	public static com.ralnoro.iom.SASMDX.IMDXAdmin narrow(org.omg.CORBA.Object obj) {
		return obj instanceof com.ralnoro.iom.SASMDX.IMDXAdmin ? (com.ralnoro.iom.SASMDX.IMDXAdmin) obj : null;
	}
}
