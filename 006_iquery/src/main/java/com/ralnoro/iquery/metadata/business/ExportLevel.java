package com.ralnoro.iquery.metadata.business;

/**
 * A level of an export.
 */
public interface ExportLevel
{
}
