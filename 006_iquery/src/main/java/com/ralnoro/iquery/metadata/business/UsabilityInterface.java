package com.ralnoro.iquery.metadata.business;

/**
 * An object that can be usable or not.
 */
public interface UsabilityInterface
{
}
