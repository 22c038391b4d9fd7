package com.ralnoro.iquery.metadata.physical;

/**
 * A machine that hosts servers.
 */
public interface Machine extends PhysicalResource
{
}
