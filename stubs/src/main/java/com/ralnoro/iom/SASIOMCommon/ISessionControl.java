/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): ISessionControl. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMCommon;

public interface ISessionControl extends org.omg.CORBA.Object {
	void Kill(int options) throws com.ralnoro.iom.SASIOMDefs.GenericError;
}
