/* Stand-in for the vendor's storage client library: LevelInterface. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap;

public interface LevelInterface {
	String getName() throws OLAPException;
	String getUniqueName() throws OLAPException;
	String getLabel() throws OLAPException;
	String getDescription() throws OLAPException;
	int getType() throws OLAPException;
	int getDepth() throws OLAPException;
	HierarchyInterface getHierarchy() throws OLAPException;
	int getMemberCount() throws OLAPException;
	MemberInterface[] getMembers() throws OLAPException;
}
