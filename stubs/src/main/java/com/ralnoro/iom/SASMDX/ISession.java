/* Stand-in for the vendor's compute (workspace) and OLAP server interfaces (IOM): ISession. A plain local stand-in, see README, "Stand-ins". */
package com.ralnoro.iom.SASMDX;

public interface ISession extends org.omg.CORBA.Object {
	com.ralnoro.iom.SASIOMDefs.UUID UniqueIdentifier();
	void Close() throws com.ralnoro.iom.SASIOMDefs.GenericError;
	void MDXCommand(String command, CommandFlag flag) throws com.ralnoro.iom.SASIOMDefs.GenericError;
	ICubeSet CubeMetadata(String catalog, String schema, String cube, boolean[] fields) throws com.ralnoro.iom.SASIOMDefs.GenericError, InvalidMask, EmptySet;
	IMeasureSet MeasureMetadata(String catalog, String schema, String cube, String name, String uniqueName, boolean[] fields) throws com.ralnoro.iom.SASIOMDefs.GenericError, InvalidMask, EmptySet;
}
