package com.ralnoro.iquery.metadata.physical;

/**
 * The workspace (compute) server.
 */
public interface SASWorkspaceServer extends RelationalServer
{
}
