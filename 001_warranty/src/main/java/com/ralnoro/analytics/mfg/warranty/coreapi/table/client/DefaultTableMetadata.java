/*
 * Bundles a table's descriptor, columns, pagination, where clause, actions and an optional user
 * column layout. Columns are found by linear scan, by the index each column reports or by name
 * ignoring case, and the first match wins. Lists passed in are kept as given, not copied.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Table metadata given by value, with the user's choice of visible columns and their order when
 * one is set.
 */
public class DefaultTableMetadata implements TableMetadata, Serializable {
	private static final long serialVersionUID = 16448L;

	private final TableDescriptor _tableDescriptor;
	private final List _columnMetadata;
	private Pagination _pagination;
	private String _whereClause;
	private List _tableActions = new ArrayList();
	private List _columnOrderAndVisibility;

	public DefaultTableMetadata(TableDescriptor tableDescriptor, List columnMetadata, Pagination pagination) {
		_tableDescriptor = tableDescriptor;
		// A null column list becomes an empty modifiable list, so getColumnCount gives 0 instead
		// of failing.
		_columnMetadata = columnMetadata == null ? new ArrayList() : columnMetadata;
		_pagination = pagination;
	}

	public TableDescriptor getTableDescriptor() {
		return _tableDescriptor;
	}

	public List getColumnMetadata() {
		return _columnMetadata;
	}

	public int getColumnCount() {
		return _columnMetadata.size();
	}

	/**
	 * Matches on getColumnIndex, not list position, so the list may hold columns in any order;
	 * null when none matches.
	 */
	public TableColumnMetadata getColumnMetadata(int columnIndex) {
		for (Iterator it = _columnMetadata.iterator(); it.hasNext();) {
			TableColumnMetadata c = (TableColumnMetadata) it.next();
			if (c.getColumnIndex() == columnIndex) {
				return c;
			}
		}
		return null;
	}

	/**
	 * A null name matches nothing, and columns without a name are skipped.
	 */
	public TableColumnMetadata getColumnMetadata(String columnName) {
		for (Iterator it = _columnMetadata.iterator(); it.hasNext();) {
			TableColumnMetadata c = (TableColumnMetadata) it.next();
			if (c.getName() != null && c.getName().equalsIgnoreCase(columnName)) {
				return c;
			}
		}
		return null;
	}

	public boolean isKeyColumn(int columnIndex) {
		TableColumnMetadata c = getColumnMetadata(columnIndex);
		// An unknown index gives false rather than an exception.
		return c != null && c.isKeyColumn();
	}

	/** The user's choice of visible columns (TableColumnMetadata) in display order, or null. */
	public List getColumnOrderAndVisibility() {
		return _columnOrderAndVisibility;
	}

	public void setColumnOrderAndVisibility(List columns) {
		_columnOrderAndVisibility = columns;
	}

	/**
	 * Returns the same list as getColumnOrderAndVisibility.
	 */
	public List getColumnMetadataOrderAndVisibility() {
		return _columnOrderAndVisibility;
	}

	public Pagination getPagination() {
		return _pagination;
	}

	public String getWhereClause() {
		return _whereClause;
	}

	public void setWhereClause(String whereClause) {
		_whereClause = whereClause;
	}

	public List getTableActions() {
		return _tableActions;
	}

	public void setTableActions(List actions) {
		// Null becomes an empty list, keeping getTableActions non-null.
		_tableActions = actions == null ? new ArrayList() : actions;
	}

	public String toString() {
		return String.valueOf(_tableDescriptor);
	}
}
