package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A data item at the root of a model.
 */
public interface RootDataItem
    extends DataItem
{
    void setLookupType(Lookup lookupType) throws MetadataException;
}
