package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import java.io.Serializable;

/**
 * Row count and page size of a table; the page count follows from them.
 */
public class DefaultPagination implements Pagination, Serializable {
	private static final long serialVersionUID = 16448L;

	private int _rowCount;
	private int _rowsPerPage;

	public DefaultPagination(int rowCount, int rowsPerPage) {
		_rowCount = rowCount;
		_rowsPerPage = rowsPerPage;
	}

	public int getRowCount() {
		return _rowCount;
	}

	public int getRowsPerPage() {
		return _rowsPerPage;
	}

	public int getPageCount() {
		if (_rowsPerPage <= 0) {
			return _rowCount > 0 ? 1 : 0;
		}
		return (_rowCount + _rowsPerPage - 1) / _rowsPerPage;
	}
}
