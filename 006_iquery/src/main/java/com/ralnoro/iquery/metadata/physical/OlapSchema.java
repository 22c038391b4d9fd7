package com.ralnoro.iquery.metadata.physical;

/**
 * A schema of OLAP cubes.
 */
public interface OlapSchema extends CubeContainer
{
}
