package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * An object that can copy the state of another of its kind.
 */
public interface CopyFromInterface
{
    void copyFrom(Object obj) throws MetadataException;
}
