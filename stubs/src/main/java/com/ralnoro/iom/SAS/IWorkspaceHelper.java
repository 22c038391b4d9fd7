/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): IWorkspaceHelper. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SAS;

public abstract class IWorkspaceHelper {
	/** Narrows a server object to IWorkspace; null when the object does not offer it. */
	public static com.ralnoro.iom.SAS.IWorkspace narrow(org.omg.CORBA.Object obj) {
		return obj instanceof com.ralnoro.iom.SAS.IWorkspace ? (com.ralnoro.iom.SAS.IWorkspace) obj : null;
	}
}
