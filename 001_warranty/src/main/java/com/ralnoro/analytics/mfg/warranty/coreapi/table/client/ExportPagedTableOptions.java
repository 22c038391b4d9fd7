package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

/**
 * Export of a stored (paged) table with the filter and sort order the user applied.
 */
public class ExportPagedTableOptions extends ExportTableOptions {
	private static final long serialVersionUID = 16448L;

	private final TableFilter _tableFilter;
	private final ColumnSortOrder _sortOrder;

	public ExportPagedTableOptions(TableMetadata tableMeta, String exportType, TableFilter tableFilter, ColumnSortOrder sortOrder) {
		super(tableMeta, exportType);
		_tableFilter = tableFilter;
		_sortOrder = sortOrder;
	}

	public TableFilter getTableFilter() {
		return _tableFilter;
	}

	public ColumnSortOrder getSortOrder() {
		return _sortOrder;
	}
}
