package com.ralnoro.iquery.metadata.physical;

/**
 * A connection to a server.
 */
public interface Connection
{
}
