/*
 * Names one sort column with its direction and position; compareTo, equals and hashCode use only
 * position and name.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import java.io.Serializable;

/**
 * A column to sort on, by name, with direction and position in the sort. Ordered by position,
 * then name.
 */
public class SortColumnInfo implements Comparable, Serializable {
	private static final long serialVersionUID = 16448L;

	private final String _columnName;
	private final SortDirection _direction;
	private final int _order;

	public SortColumnInfo(String columnName, SortDirection direction, int order) {
		_columnName = columnName;
		_direction = direction;
		_order = order;
	}

	public String getColumnName() {
		return _columnName;
	}

	public int getOrder() {
		return _order;
	}

	public int compareTo(Object o) {
		SortColumnInfo other = (SortColumnInfo) o;
		if (_order != other._order) {
			return _order < other._order ? -1 : 1;
		}
		// String.valueOf lets a null name compare as the text "null" instead of throwing.
		return String.valueOf(_columnName).compareTo(String.valueOf(other._columnName));
	}

	public boolean equals(Object o) {
		// Entries with the same position and name but different directions are equal.
		return o instanceof SortColumnInfo && compareTo(o) == 0;
	}

	public int hashCode() {
		return _order * 31 + String.valueOf(_columnName).hashCode();
	}
}
