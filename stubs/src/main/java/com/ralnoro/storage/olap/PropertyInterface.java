/* Stand-in for the vendor's storage client library: PropertyInterface. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap;

public interface PropertyInterface {
	String getName() throws OLAPException;
	String getLabel() throws OLAPException;
	Class getDataType() throws OLAPException;
	LevelInterface getLevel() throws OLAPException;
}
