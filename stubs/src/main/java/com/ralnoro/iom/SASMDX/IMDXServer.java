/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): IMDXServer. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASMDX;

public interface IMDXServer extends org.omg.CORBA.Object {
	ISession CreateSession(String locale) throws com.ralnoro.iom.SASIOMDefs.GenericError;
}
