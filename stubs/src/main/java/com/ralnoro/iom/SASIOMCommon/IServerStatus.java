/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): IServerStatus. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASIOMCommon;

public interface IServerStatus extends org.omg.CORBA.Object {
	void ServerStatusGetInfo(com.ralnoro.iom.SASIOMDefs.StringSeqHolder info) throws com.ralnoro.iom.SASIOMDefs.GenericError;
}
