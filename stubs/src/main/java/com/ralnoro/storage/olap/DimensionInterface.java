/* Stand-in for the vendor's storage client library: DimensionInterface. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap;

public interface DimensionInterface {
	String getName() throws OLAPException;
	String getUniqueName() throws OLAPException;
	String getLabel() throws OLAPException;
	String getDescription() throws OLAPException;
	int getType() throws OLAPException;
	HierarchyInterface[] getHierarchies() throws OLAPException;
	HierarchyInterface getDefaultHierarchy() throws OLAPException;
}
