package com.ralnoro.iquery.metadata.physical;

/**
 * An item of an OLAP cube.
 */
public interface OlapItem extends PhysicalResource
{
}
