/*
 * Describes a workspace server, a relational server that lists its libraries in an untyped list;
 * it redeclares getLogicalServerInterface unchanged.
 */
package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.services.information.metadata.LogicalServerInterface;

import java.util.List;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * The workspace (compute) server.
 */
public interface SASWorkspaceServer extends RelationalServer
{

	LogicalServerInterface getLogicalServerInterface() throws MetadataException;

	List getSasLibraries() throws MetadataException;
}
