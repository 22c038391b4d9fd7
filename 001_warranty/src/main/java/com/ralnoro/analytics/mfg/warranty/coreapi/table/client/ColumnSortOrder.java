package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The columns a table is sorted on, each with a direction, in sort position order (0 first).
 */
public class ColumnSortOrder implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final List _entries = new ArrayList();

	/**
	 * Sorts on the column at the given position; a column already in the sort is moved there with
	 * the new direction.
	 */
	public void sortOnColumn(TableColumnMetadata column, SortDirection direction, int order) {
		Entry e = find(column);
		if (e != null) {
			_entries.remove(e);
		}
		e = new Entry(column, direction);
		_entries.add(Math.max(0, Math.min(order, _entries.size())), e);
	}

	public boolean hasColumns() {
		return !_entries.isEmpty();
	}

	/** The sorted columns (TableColumnMetadata), first sort key first. */
	public List getColumns() {
		List columns = new ArrayList(_entries.size());
		for (Iterator it = _entries.iterator(); it.hasNext();) {
			columns.add(((Entry) it.next())._column);
		}
		return columns;
	}

	/** The direction of a sorted column, or null when it is not sorted on. */
	public SortDirection getSortDirection(TableColumnMetadata column) {
		Entry e = find(column);
		return e == null ? null : e._direction;
	}

	/** The position of a sorted column, or -1 when it is not sorted on. */
	public int getSortOrder(TableColumnMetadata column) {
		Entry e = find(column);
		return e == null ? -1 : _entries.indexOf(e);
	}

	private Entry find(TableColumnMetadata column) {
		for (Iterator it = _entries.iterator(); it.hasNext();) {
			Entry e = (Entry) it.next();
			if (e._column == column || (e._column.getName() != null && e._column.getName().equalsIgnoreCase(column.getName()))) {
				return e;
			}
		}
		return null;
	}

	private static class Entry implements Serializable {
		private static final long serialVersionUID = 16448L;

		private final TableColumnMetadata _column;
		private final SortDirection _direction;

		Entry(TableColumnMetadata column, SortDirection direction) {
			_column = column;
			_direction = direction;
		}
	}
}
