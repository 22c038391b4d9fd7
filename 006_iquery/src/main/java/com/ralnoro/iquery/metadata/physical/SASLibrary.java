/*
 * Describes a library as a relational schema: its libref, engine, DBMS host and port, software
 * servers, tables and table labels, and the LIBNAME and pass-through connect statements built from
 * it.
 */
package com.ralnoro.iquery.metadata.physical;

import java.util.List;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A library of tables.
 */
public interface SASLibrary extends RelationalSchema
{

	List<Table> getAccessibleTables() throws MetadataException;

	/**
	 * Paired with setAccessingServerWhenUnresolved below; neither declares MetadataException.
	 */
	SASWorkspaceServer getAccessingServerWhenUnresolved();

	String getConnectStatementForExplicitPassThru(String connectionName) throws MetadataException;

	String getDBMSHost() throws MetadataException;

	String getDBMSPort() throws MetadataException;

	String getEngine() throws MetadataException;

	String getLibnameStatement() throws MetadataException;

	String getLibnameStatement(boolean ignorePreassigned) throws MetadataException;

	/**
	 * The LIBNAME overloads add flags for ignoring preassignment and for read-only creation; the
	 * shorter forms leave those flags to the implementation.
	 */
	String getLibnameStatement(boolean ignorePreassigned, boolean createAsReadonly) throws MetadataException;

	String getLibref() throws MetadataException;

	List<SoftwareServer> getSoftwareServers() throws MetadataException;

	List<String> getTableLabels() throws MetadataException;

	boolean isPreassigned() throws MetadataException;

	void setAccessingServerWhenUnresolved(SASWorkspaceServer server);
}
