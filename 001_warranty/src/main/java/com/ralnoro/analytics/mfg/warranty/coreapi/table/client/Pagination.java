package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

/**
 * How a table's rows are split into pages.
 */
public interface Pagination {
	int getRowCount();

	int getRowsPerPage();

	int getPageCount();
}
