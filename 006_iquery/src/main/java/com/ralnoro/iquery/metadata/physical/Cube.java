/*
 * Describes an OLAP cube as a physical resource: its name and type, dimensions and measures,
 * owning OLAP schema, and whether the cube is built, which declares no MetadataException.
 */
package com.ralnoro.iquery.metadata.physical;

import java.util.List;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * An OLAP cube.
 */
public interface Cube extends PhysicalResource
{

	String getCubeName() throws MetadataException;

	String getCubeType() throws MetadataException;

	List<Dimension> getDimensions() throws MetadataException;

	List<Measure> getMeasures() throws MetadataException;

	OlapSchema getOwningOlapSchema() throws MetadataException;

	boolean isOLAPCubeBuilt();
}
