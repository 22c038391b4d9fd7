/*
 * Declares a business rule holding a list of data sources; the setter accepts a list of any
 * element type.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * The data sources a model requires.
 */
public interface RequiredDataSources
    extends BusinessRule
{
    List<DataSource> getDataSources() throws MetadataException;

    void setDataSources(List<?> dataSources) throws MetadataException;
}
