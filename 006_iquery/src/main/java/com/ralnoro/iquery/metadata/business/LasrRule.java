package com.ralnoro.iquery.metadata.business;

/**
 * A rule of the in-memory engine.
 */
public interface LasrRule
{
}
