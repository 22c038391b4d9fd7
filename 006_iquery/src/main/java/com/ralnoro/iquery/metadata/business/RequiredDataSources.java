package com.ralnoro.iquery.metadata.business;

/**
 * The data sources a model requires.
 */
public interface RequiredDataSources
{
}
