/*
 * Common base of the cube items in this package: each is a physical resource usable as an
 * expression that reports its cube, dimension and unique name and whether it lies in the measure
 * dimension.
 */
package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * An item of an OLAP cube.
 */
public interface OlapItem extends PhysicalResource, ExpressionInterface
{

	String getCubeName() throws MetadataException;

	String getDimensionName() throws MetadataException;

	String getUniqueName() throws MetadataException;

	boolean isInMeasureDimension() throws MetadataException;
}
