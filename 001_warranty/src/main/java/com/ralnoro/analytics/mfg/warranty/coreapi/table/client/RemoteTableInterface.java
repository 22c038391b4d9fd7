package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

/**
 * The table service of the mid-tier: pages and row counts of a table under a filter and sort
 * order, read from a server of the given type.
 */
public interface RemoteTableInterface {
	/** The table's metadata with the filter applied (row count and pages updated). */
	TableMetadata applyFilter(SessionInfo sessionInfo, TableMetadata tableMeta, TableFilter tableFilter, int serverType)
		throws WarrantyException;

	TableMetadata clearFilter(SessionInfo sessionInfo, TableMetadata tableMeta, int serverType) throws WarrantyException;

	Page getPage(SessionInfo sessionInfo, TableMetadata tableMeta, TableFilter tableFilter, ColumnSortOrder columnSortOrder,
		int serverType, int pageNumber) throws WarrantyException;

	int getRowCount(SessionInfo sessionInfo, TableMetadata tableMeta, TableFilter tableFilter, int serverType)
		throws WarrantyException;
}
