/*
 * Describes a connection to a server by authentication type, protocol, host name and port (the
 * port kept as a string); only those four getters declare MetadataException, not label or
 * description.
 */
package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A connection to a server.
 */
public interface Connection
{

	String getAuthenticationType() throws MetadataException;

	String getCommunicationProtocol() throws MetadataException;

	String getHostname() throws MetadataException;

	String getPort() throws MetadataException;

	String getLabel();

	String getDescription();
}
