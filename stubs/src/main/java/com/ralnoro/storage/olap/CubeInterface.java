/* Stand-in for the vendor's storage client library: CubeInterface. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap;

public interface CubeInterface {
	String getName() throws OLAPException;
	String getLabel() throws OLAPException;
	DimensionInterface[] getDimensions() throws OLAPException;
	boolean isDrillThroughEnabled() throws OLAPException;
}
