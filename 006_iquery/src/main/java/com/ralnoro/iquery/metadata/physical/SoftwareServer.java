/*
 * Describes a software server: its connections, its software version, and the logical server
 * behind it, reachable both as the services LogicalServerInterface and as the remote metadata
 * LogicalServer, each lookup able to fail with MetadataException.
 */
package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.services.information.metadata.LogicalServerInterface;

import java.util.List;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A software server.
 */
public interface SoftwareServer extends Server
{

	List getConnections() throws MetadataException;

	LogicalServerInterface getLogicalServerInterface() throws MetadataException;

	LogicalServer getLogicalServer() throws MetadataException;

	/**
	 * @return the software version of the server
	 */
	String getVersion() throws MetadataException;
}
