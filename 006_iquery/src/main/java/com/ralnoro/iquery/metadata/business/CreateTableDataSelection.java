/*
 * Declares a data selection that writes its results to a named table or view, wrapping another
 * DataSelection and carrying pre- and post-processing commands and the schema to create in.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;

/**
 * A data selection whose results are written to a table.
 */
public interface CreateTableDataSelection
    extends DataSelection
{
    DataSelection getDataSelection();

    String getName();

    String getPostProcessingCommand();

    String getPreProcessingCommand();

    RelationalSchema getRelationalSchemaForCreation();

    boolean isView();

    void setName(String name) throws MetadataException;

    void setRelationalSchemaForCreation(RelationalSchema schema) throws MetadataException;

    /**
     * Takes a SASLibrary where setRelationalSchemaForCreation takes a RelationalSchema; only the
     * relational form has a getter here.
     */
    void setSchemaForCreation(SASLibrary library) throws MetadataException;
}
