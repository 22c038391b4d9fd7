package com.ralnoro.iquery.metadata.physical.plugable;

/**
 * Creates physical resources from repository objects.
 */
public interface ResourceFactory
{
}
