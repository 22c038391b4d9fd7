/*
 * Declares read access to a calculated member: its dimension name, owning dimension and hierarchy,
 * and unique name, each lookup able to fail with MetadataException.
 */
package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A calculated member of a hierarchy.
 */
public interface CalculatedMember extends OlapItem
{

	String getDimensionName() throws MetadataException;

	Dimension getOwningDimension() throws MetadataException;

	Hierarchy getOwningHierarchy() throws MetadataException;

	String getUniqueName() throws MetadataException;
}
