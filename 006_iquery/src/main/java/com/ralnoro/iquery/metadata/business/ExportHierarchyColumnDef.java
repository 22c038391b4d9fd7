package com.ralnoro.iquery.metadata.business;

/**
 * The definition of a column of an exported hierarchy.
 */
public interface ExportHierarchyColumnDef
{
}
