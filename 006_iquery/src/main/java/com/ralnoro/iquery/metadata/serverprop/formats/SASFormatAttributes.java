package com.ralnoro.iquery.metadata.serverprop.formats;

/**
 * The parts of a format name: name, width and decimals.
 */
public class SASFormatAttributes
{
}
