/* Stand-in for the vendor's storage client library: ResultSetMetadataInterface. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap;

public interface ResultSetMetadataInterface {
	AxisInterface[] getAxes(int first, int count) throws OLAPException;
	AxisInterface getAxis(int axisNumber) throws OLAPException;
	ResultSetInterface getResultSet() throws OLAPException;
	TupleInterface[] getTuples(int axisNumber, int start, int count) throws OLAPException;
}
