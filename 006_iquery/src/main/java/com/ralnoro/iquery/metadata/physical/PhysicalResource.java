package com.ralnoro.iquery.metadata.physical;

/**
 * A resource of the physical model (table, column, server, cube...) that business items refer to.
 */
public interface PhysicalResource
{
}
