package com.ralnoro.iquery.metadata.serverprop.formats;

/**
 * Describes one format.
 */
public class SASFormatDescription
{
}
