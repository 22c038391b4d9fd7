/* Stand-in for the vendor's storage client library: OLAPDataSetInterface. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap;

public interface OLAPDataSetInterface {
	Object getConnection() throws OLAPException;
	String getCubeName() throws OLAPException;
	MetadataInterface getDatabaseMetadata() throws OLAPException;
	String getQueryStatement() throws OLAPException;
	ResultSetMetadataInterface getResultSetMetadata() throws OLAPException;
	Object[] getCells(long start, long end) throws OLAPException;
	String[] getFormattedCells(long start, long end) throws OLAPException;
	void close() throws OLAPException;
}
