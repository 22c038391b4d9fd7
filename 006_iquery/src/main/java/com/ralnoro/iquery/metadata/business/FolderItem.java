package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.Map;

/**
 * An item that a map folder can hold.
 */
public interface FolderItem
{
    boolean canCopy();

    Map copyTo(MapFolder newParent, boolean recursive) throws MetadataException;
}
