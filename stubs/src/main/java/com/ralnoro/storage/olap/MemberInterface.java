/* Stand-in for the vendor's storage client library: MemberInterface. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap;

public interface MemberInterface {
	String getName() throws OLAPException;
	String getUniqueName() throws OLAPException;
	String getLabel() throws OLAPException;
	String getDescription() throws OLAPException;
	int getType() throws OLAPException;
	LevelInterface getLevel() throws OLAPException;
	MemberInterface getParentMember() throws OLAPException;
	int getChildCount() throws OLAPException;
	MemberInterface[] getChildren() throws OLAPException;
}
