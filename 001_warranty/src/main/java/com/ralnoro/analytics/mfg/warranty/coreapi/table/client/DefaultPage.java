/*
 * Keeps a page number and the row list it was given, without copying it, and reads cells through
 * the Row interface.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import java.io.Serializable;
import java.util.List;

/**
 * A page holding its rows.
 */
public class DefaultPage implements Page, Serializable {
	private static final long serialVersionUID = 16448L;

	private final int _pageNumber;
	private final List _rows;

	public DefaultPage(int pageNumber, List rows) {
		_pageNumber = pageNumber;
		_rows = rows;
	}

	public int getNumRows() {
		return _rows.size();
	}

	public List getRows() {
		return _rows;
	}

	/**
	 * Both numbers start at 1: rowNumber 1 reads list element 0, and columnIndex passes unchanged
	 * to Row.getColumnValue.
	 */
	public Object getValueAt(int rowNumber, int columnIndex) {
		return ((Row) _rows.get(rowNumber - 1)).getColumnValue(columnIndex);
	}
}
