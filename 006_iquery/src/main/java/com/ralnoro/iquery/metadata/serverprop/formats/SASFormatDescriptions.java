package com.ralnoro.iquery.metadata.serverprop.formats;

/**
 * The set of known format descriptions.
 */
public interface SASFormatDescriptions
{
}
