/*
 * Keys a row by an insertion-ordered map of key column names to values, copied at construction so
 * later changes to the caller's map do not reach it; equality and hash come from the map, which
 * ignores entry order.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A row key from key column names (upper case) to values, in column order.
 */
public class DefaultRowKey implements RowKey, Serializable {
	private static final long serialVersionUID = 16448L;

	private final LinkedHashMap _keyColumns;

	public DefaultRowKey(LinkedHashMap keyColumns) {
		_keyColumns = new LinkedHashMap(keyColumns);
	}

	public int size() {
		return _keyColumns.size();
	}

	/**
	 * Copies the values into a new list on each call to reach position index, 0-based, in
	 * insertion order.
	 */
	public Object getColumnValue(int index) {
		return new ArrayList(_keyColumns.values()).get(index);
	}

	public boolean equals(Object o) {
		return o instanceof DefaultRowKey && _keyColumns.equals(((DefaultRowKey) o)._keyColumns);
	}

	public int hashCode() {
		return _keyColumns.hashCode();
	}

	public String toString() {
		return _keyColumns.toString();
	}
}
