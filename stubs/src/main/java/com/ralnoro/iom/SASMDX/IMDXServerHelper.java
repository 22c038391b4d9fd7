/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): IMDXServerHelper. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASMDX;

public abstract class IMDXServerHelper {
	/** Narrows a server object to IMDXServer; null when the object does not offer it. */
	public static com.ralnoro.iom.SASMDX.IMDXServer narrow(org.omg.CORBA.Object obj) {
		return obj instanceof com.ralnoro.iom.SASMDX.IMDXServer ? (com.ralnoro.iom.SASMDX.IMDXServer) obj : null;
	}
}
