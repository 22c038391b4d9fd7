/*
 * Describes a cube dimension as an OLAP item: its names, int type, hierarchies and default
 * hierarchy, owning cube, and unique names with and without the hierarchy's all member.
 */
package com.ralnoro.iquery.metadata.physical;

import java.util.List;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A dimension of a cube.
 */
public interface Dimension extends OlapItem
{

	/**
	 * Declaring clone in the interface makes it public on implementing classes, so callers can
	 * copy a dimension without casting; it may still throw CloneNotSupportedException.
	 */
	Object clone() throws CloneNotSupportedException;

	String getCubeName() throws MetadataException;

	String getDefaultHierarchy() throws MetadataException;

	String getDimensionName() throws MetadataException;

	int getDimensionType() throws MetadataException;

	List<Hierarchy> getHierarchies() throws MetadataException;

	Cube getOwningCube() throws MetadataException;

	Dimension getOwningDimension() throws MetadataException;

	String getUniqueName() throws MetadataException;

	String getUniqueNameWithHierarchyAllMember() throws MetadataException;

	boolean isInMeasureDimension() throws MetadataException;
}
