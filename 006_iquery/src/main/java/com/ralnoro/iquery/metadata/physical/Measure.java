package com.ralnoro.iquery.metadata.physical;

/**
 * A measure of a cube.
 */
public interface Measure extends OlapItem
{
}
