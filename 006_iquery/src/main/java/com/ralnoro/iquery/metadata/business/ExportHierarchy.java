package com.ralnoro.iquery.metadata.business;

/**
 * A hierarchy of an export.
 */
public interface ExportHierarchy
{
}
