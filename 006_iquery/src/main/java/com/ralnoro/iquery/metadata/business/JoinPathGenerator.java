/*
 * Builds a join path as a list of business model objects and reports the unique data sources,
 * those added automatically, and the groups they join in.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * Generates join paths.
 */
public interface JoinPathGenerator
{
    List<BusinessModelObject> generateJoinPath() throws MetadataException;

    List<DataSource> getUniqueDataSources() throws MetadataException;

    List<DataSource> getAutoAddedDataSources();

    List<List<DataSource>> getJoinGroups() throws MetadataException;
}
