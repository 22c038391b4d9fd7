package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * A model that accepts an explicit join path.
 */
public interface ExplicitJoinPathSupport
{
    List getExplicitJoinPath();

    void setExplicitJoinPath(List explicitJoinPath) throws MetadataException;
}
