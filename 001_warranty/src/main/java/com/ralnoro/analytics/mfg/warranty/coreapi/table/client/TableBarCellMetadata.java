package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

/**
 * How a numeric column is drawn as bars in its cells (bar color, formatted minimum and maximum of
 * the column).
 */
public interface TableBarCellMetadata {
}
