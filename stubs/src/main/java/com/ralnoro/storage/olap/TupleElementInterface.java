/* Stand-in for the vendor's storage client library: TupleElementInterface. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap;

public interface TupleElementInterface {
	String getName() throws OLAPException;
	String getLabel() throws OLAPException;
	String getUniqueLevelName() throws OLAPException;
	TupleElementType getType() throws OLAPException;
	int getLevelDepth() throws OLAPException;
	boolean isContextual() throws OLAPException;
	boolean isContinued() throws OLAPException;
	boolean isDrilledDown() throws OLAPException;
	int getChildCount() throws OLAPException;
	java.util.Map getProperties() throws OLAPException;
	int getSpan() throws OLAPException;
	int getMinimumCoordinate() throws OLAPException;
	int getMaximumCoordinate() throws OLAPException;
	void setMinimumCoordinate(int coordinate) throws OLAPException;
	void setMaximumCoordinate(int coordinate) throws OLAPException;
	TupleInterface getTuple() throws OLAPException;
	int getTupleElementIndex() throws OLAPException;
}
