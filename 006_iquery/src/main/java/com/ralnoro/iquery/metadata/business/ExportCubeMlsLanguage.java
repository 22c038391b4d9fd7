package com.ralnoro.iquery.metadata.business;

/**
 * A language of an exported cube.
 */
public interface ExportCubeMlsLanguage
{
    String getSASLocale();
}
