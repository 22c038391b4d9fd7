package com.ralnoro.iquery.metadata.physical;

import java.util.List;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A schema of OLAP cubes.
 */
public interface OlapSchema extends CubeContainer
{

	List<Cube> getCubes() throws MetadataException;
}
