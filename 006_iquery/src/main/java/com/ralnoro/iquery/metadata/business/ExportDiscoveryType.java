package com.ralnoro.iquery.metadata.business;

/**
 * How an export factory discovers the objects to export; each factory has an enumeration of its
 * ways.
 */
public interface ExportDiscoveryType
{
}
