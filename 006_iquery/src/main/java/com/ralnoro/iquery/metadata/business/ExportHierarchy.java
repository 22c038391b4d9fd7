package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.physical.Hierarchy;

/**
 * A hierarchy of an export.
 */
public interface ExportHierarchy
    extends ExportObject<Hierarchy>
{
}
