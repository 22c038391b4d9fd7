/* Stand-in for the vendor's storage client library: ResultSetInterface. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap;

public interface ResultSetInterface {
	ResultSetMetadataInterface getResultSetMetadata() throws OLAPException;
	long getCellCount() throws OLAPException;
	Object[] getCells(long start, long end) throws OLAPException;
	String[] getFormattedCells(long start, long end) throws OLAPException;
	void setCells(long start, long end, Object[] values) throws OLAPException;
	void setFormattedCells(long start, long end, String[] values) throws OLAPException;
	void close() throws OLAPException;
}
