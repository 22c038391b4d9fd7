package com.ralnoro.iquery.metadata.business;

/**
 * A rule of an export.
 */
public interface ExportRule
{
}
