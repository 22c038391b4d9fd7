package com.ralnoro.iquery.metadata.physical;

/**
 * A table that can be linked back to the library that accesses it.
 */
public interface TableResource extends Table
{

	void setAccessingSASLibraryWhenUnresolved(SASLibrary lib);
}
