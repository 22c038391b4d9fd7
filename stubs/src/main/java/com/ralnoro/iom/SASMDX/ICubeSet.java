/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): ICubeSet. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASMDX;

public interface ICubeSet extends org.omg.CORBA.Object {
	void Close() throws com.ralnoro.iom.SASIOMDefs.GenericError;
}
