package com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The columns a table model shows: their names, in view order, and for each view column the
 * index of the data column (in the table's rows) it displays.
 */
public class ColumnMappings implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String[] columnNames;
	private final Map viewToDataIndex;

	/**
	 * @param columnNames names of the view columns, in view order
	 * @param viewToDataIndex view column index (Integer) to data column index (Integer); view
	 *            columns without an entry show the data column of the same index
	 */
	public ColumnMappings(String[] columnNames, Map viewToDataIndex) {
		this.columnNames = columnNames == null ? new String[0] : columnNames;
		this.viewToDataIndex = viewToDataIndex == null ? new HashMap() : new HashMap(viewToDataIndex);
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	/**
	 * @param viewColumnIndex index of a view column
	 * @return index of the data column the view column shows
	 */
	public int getDataColumnIndex(int viewColumnIndex) {
		Integer dataIndex = (Integer) viewToDataIndex.get(new Integer(viewColumnIndex));
		return dataIndex == null ? viewColumnIndex : dataIndex.intValue();
	}
}
