/*
 * Declares a data source that is also a physical Cube, giving access to the wrapped cube, its
 * dimensions, measures and owning OLAP schema, and its access path to OLAP data.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.AccessPathToOlapData;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.OlapSchema;

import java.util.List;

/**
 * A data source over a cube.
 */
public interface DataSourceCube
    extends DataSource, Cube
{
    /**
     * Typed AccessPathToOlapData, the only type setAccessPath accepts, while getAccessPaths
     * returns the wider AccessPath type.
     */
    AccessPathToOlapData getAccessPath();

    Cube getCube();

    String getCubeName() throws MetadataException;

    String getCubeType() throws MetadataException;

    List<Dimension> getDimensions() throws MetadataException;

    List<Measure> getMeasures() throws MetadataException;

    boolean isDrillThroughEnabled() throws MetadataException;

    boolean isOLAPCubeBuilt();

    List<AccessPath> getAccessPaths();

    OlapSchema getOwningOlapSchema() throws MetadataException;

    void setAccessPath(AccessPathToOlapData accessPath) throws MetadataException;
}
