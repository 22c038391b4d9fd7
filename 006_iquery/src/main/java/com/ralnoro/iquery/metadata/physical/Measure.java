/*
 * Describes a cube measure as an OLAP item: its name, caption and unique names, SAS format, owning
 * cube and owning dimension, each lookup able to fail with MetadataException.
 */
package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A measure of a cube.
 */
public interface Measure extends OlapItem
{

	String getDimensionName() throws MetadataException;

	String getMeasureCaption() throws MetadataException;

	String getMeasureName() throws MetadataException;

	String getMeasureUniqueName() throws MetadataException;

	Cube getOwningCube() throws MetadataException;

	Dimension getOwningDimension() throws MetadataException;

	String getSasFormat() throws MetadataException;

	String getUniqueName() throws MetadataException;
}
