package com.ralnoro.iquery.metadata.physical;

/**
 * A dimension of a cube.
 */
public interface Dimension extends OlapItem
{
}
