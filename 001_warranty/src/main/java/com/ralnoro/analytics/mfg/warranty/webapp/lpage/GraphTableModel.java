package com.ralnoro.analytics.mfg.warranty.webapp.lpage;

import com.ralnoro.analytics.mfg.warranty.coreapi.graph.client.GraphData;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model.ColumnMappings;

import java.util.Locale;

import javax.swing.table.AbstractTableModel;

/**
 * The grid of a graph: the rows of the graph data, with the columns the mappings name (each view
 * column shows the data variable it is mapped to). The cells hold the graph data's values; the
 * page renders them in the user's locale.
 */
public class GraphTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	private final GraphData data;
	private final ColumnMappings columnMappings;

	/**
	 * @param data the graph data
	 * @param columnMappings the visible columns and their data variables
	 * @param locale the user's locale (the page renders the cells in it)
	 */
	public GraphTableModel(GraphData data, ColumnMappings columnMappings, Locale locale) {
		this.data = data;
		this.columnMappings = columnMappings;
	}

	public int getRowCount() {
		return data.getNumberRows();
	}

	public int getColumnCount() {
		return columnMappings.getColumnNames().length;
	}

	@Override
	public String getColumnName(int column) {
		return columnMappings.getColumnNames()[column];
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		return data.getValue(rowIndex, columnMappings.getDataColumnIndex(columnIndex));
	}
}
