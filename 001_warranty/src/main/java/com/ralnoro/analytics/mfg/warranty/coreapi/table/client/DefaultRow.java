package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A row of column values with its key. Column indices start at 1.
 */
public class DefaultRow implements Row, Serializable {
	private static final long serialVersionUID = 16448L;

	private final RowKey _rowKey;
	private final List _columnValues;

	public DefaultRow(RowKey rowKey, List columnValues) {
		_rowKey = rowKey;
		_columnValues = new ArrayList(columnValues);
	}

	public Object getColumnValue(int columnIndex) {
		return _columnValues.get(columnIndex - 1);
	}

	/** The value as a date: a Date as is, a number as milliseconds, anything else null. */
	public Date getColumnValueAsDate(int columnIndex) {
		Object v = getColumnValue(columnIndex);
		if (v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		return null;
	}

	public void setColumnValue(int columnIndex, Object value) {
		_columnValues.set(columnIndex - 1, value);
	}

	public List getColumnValues() {
		return _columnValues;
	}
}
