package com.ralnoro.iquery.metadata.serverprop.formats;

/**
 * Gives the format descriptions.
 */
public class SASFormatDescriptionsFactory
{
}
