/* Stand-in for the vendor's storage client library: HierarchyInterface. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap;

public interface HierarchyInterface {
	String getName() throws OLAPException;
	String getUniqueName() throws OLAPException;
	String getLabel() throws OLAPException;
	String getDescription() throws OLAPException;
	int getStructure() throws OLAPException;
	DimensionInterface getDimension() throws OLAPException;
	LevelInterface[] getLevels() throws OLAPException;
	MemberInterface getDefaultMember() throws OLAPException;
	MemberInterface getTopMember() throws OLAPException;
}
