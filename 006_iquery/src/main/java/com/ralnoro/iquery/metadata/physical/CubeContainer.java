package com.ralnoro.iquery.metadata.physical;

/**
 * A schema that holds cubes.
 */
public interface CubeContainer extends Schema
{
}
