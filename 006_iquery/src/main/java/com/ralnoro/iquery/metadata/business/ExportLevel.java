package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.physical.Level;

/**
 * A level of an export.
 */
public interface ExportLevel
    extends ExportObject<Level>
{
}
