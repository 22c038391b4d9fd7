/* Stand-in for the vendor's storage client library: AxisInterface. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap;

public interface AxisInterface {
	int getAxisNumber() throws OLAPException;
	String[] getAxisHeaders() throws OLAPException;
	String[] getDimensionNames() throws OLAPException;
	String[] getUniqueLevelNames() throws OLAPException;
	int getMaximumTupleDepth() throws OLAPException;
	ResultSetMetadataInterface getResultSetMetadata() throws OLAPException;
	TupleInterface getTuple(int index) throws OLAPException;
	int getTupleCount() throws OLAPException;
	TupleInterface[] getTuples(int start, int count) throws OLAPException;
}
