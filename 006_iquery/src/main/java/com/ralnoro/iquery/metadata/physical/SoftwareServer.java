package com.ralnoro.iquery.metadata.physical;

/**
 * A software server.
 */
public interface SoftwareServer extends Server
{
}
