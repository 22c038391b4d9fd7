/*
 * Describes a named set as an OLAP item: its dimension name, owning dimension and hierarchy, and
 * unique name.
 */
package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A named set of a hierarchy.
 */
public interface NamedSet extends OlapItem
{

	String getDimensionName() throws MetadataException;

	Dimension getOwningDimension() throws MetadataException;

	Hierarchy getOwningHierarchy() throws MetadataException;

	String getUniqueName() throws MetadataException;
}
