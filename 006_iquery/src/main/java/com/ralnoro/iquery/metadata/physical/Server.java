package com.ralnoro.iquery.metadata.physical;

/**
 * A server.
 */
public interface Server extends PhysicalResource
{
}
