/*
 * Lists the destinations an export can target, and Export.getUsage reports which one applies.
 */
package com.ralnoro.iquery.metadata.business;

/**
 * Where an export goes.
 */
public enum ExportType
{
    CSV, JSON, LASR_RESULT_SET, LASR_OMA_TABLE, EXPORT_AND_LASR_SAS_LIBNAME, EXPORT_AND_LASR_SAS_OMALIB, EXPORT_TO_SAS_LIBNAME, EXPORT_TO_SAS_OMA_LIBRARY;
}
