/*
 * Declares a data selection that combines child data selections under one set operation type, and
 * can insert a look-through child and create a cube data source from an OLAP server, schema and
 * cube.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.SASOlapServer;

import java.util.List;

/**
 * A data selection that combines others with a set operation.
 */
public interface SetOperationDataSelection
    extends DataSelection
{
    /**
     * The list is raw, so element types are unchecked.
     */
    List getDataSelections();

    SetOperationType getSetOperation();

    void setDataSelections(List list);

    void setSetOperation(SetOperationType type);

    LookThroughDataSelection insertNewChild(LookThroughDataSelection lookThroughDataSelection) throws MetadataException;

    DataSourceCube newDataSourceCube(SASOlapServer server, OlapSchema schema, Cube cube) throws MetadataException;
}
