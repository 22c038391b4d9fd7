/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): IMDXAdmin. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASMDX;

public interface IMDXAdmin extends org.omg.CORBA.Object {
}
