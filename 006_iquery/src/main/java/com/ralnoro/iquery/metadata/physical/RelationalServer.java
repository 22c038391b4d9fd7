/*
 * Describes a relational server, a software server that also holds schemas, exposing its logical
 * server interface.
 */
package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.services.information.metadata.LogicalServerInterface;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A server of relational data.
 */
public interface RelationalServer extends SoftwareServer, SchemaContainer
{

	LogicalServerInterface getLogicalServerInterface() throws MetadataException;
}
