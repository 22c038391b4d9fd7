package com.ralnoro.iquery.metadata.physical;

/**
 * An OLAP cube.
 */
public interface Cube extends OlapItem
{
}
