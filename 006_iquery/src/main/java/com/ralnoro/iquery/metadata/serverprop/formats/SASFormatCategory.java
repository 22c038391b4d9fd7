package com.ralnoro.iquery.metadata.serverprop.formats;

/**
 * The category of a format (numeric, date and time, character...).
 */
public class SASFormatCategory
{
}
