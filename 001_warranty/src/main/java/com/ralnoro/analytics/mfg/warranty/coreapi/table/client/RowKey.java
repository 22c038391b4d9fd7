package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

/**
 * The key of a row: the values of its key columns.
 */
public interface RowKey {
	int size();

	/** The value of the index-th key column (0-based). */
	Object getColumnValue(int index);
}
