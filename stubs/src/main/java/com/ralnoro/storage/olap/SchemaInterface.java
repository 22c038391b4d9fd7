/* Stand-in for the vendor's storage client library: SchemaInterface. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap;

public interface SchemaInterface {
	String getName() throws OLAPException;
}
