/* Stand-in for the vendor's storage client library: MeasureInterface. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap;

public interface MeasureInterface {
	String getName() throws OLAPException;
	String getUniqueName() throws OLAPException;
	String getLabel() throws OLAPException;
}
