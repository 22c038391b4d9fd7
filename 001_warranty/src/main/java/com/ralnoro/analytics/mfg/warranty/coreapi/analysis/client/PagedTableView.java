package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Stored tables (TableMetadata) shown page by page, optionally with a selector table listing
 * them and a view of the selected row's values.
 */
public class PagedTableView extends AnalysisView {
	private static final long serialVersionUID = 16448L;

	private final List _tableMetadata;
	private List<TableSelector> _tableSelectors = new ArrayList<TableSelector>();
	private boolean _searchOptionsVisible = true;
	private PagedTableColumnValueView _columnValueView;

	public PagedTableView(List tableMetadata) {
		_tableMetadata = tableMetadata == null ? new ArrayList() : tableMetadata;
	}

	public List getTableMetadata() {
		return _tableMetadata;
	}

	public List<TableSelector> getTableSelectors() {
		return _tableSelectors;
	}

	public void setTableSelectors(List<TableSelector> selectors) {
		_tableSelectors = selectors == null ? new ArrayList<TableSelector>() : selectors;
	}

	public boolean hasTableSelectors() {
		return !_tableSelectors.isEmpty();
	}

	public void setSearchOptionsVisible(boolean b) {
		_searchOptionsVisible = b;
	}

	public void setColumnValueView(PagedTableColumnValueView v) {
		_columnValueView = v;
	}

	/**
	 * A table of the selectors: their labels in the first column, their messages (or row counts)
	 * in the second.
	 */
	public TableModel createTableSelectionModel(String firstColumnLabel, String secondColumnLabel) {
		Vector columns = new Vector(2);
		columns.add(firstColumnLabel);
		columns.add(secondColumnLabel);
		Vector rows = new Vector(_tableSelectors.size());
		for (Iterator it = _tableSelectors.iterator(); it.hasNext();) {
			TableSelector s = (TableSelector) it.next();
			Vector row = new Vector(2);
			row.add(s.getVariableLabel());
			row.add(s.getMessage() != null ? s.getMessage() : String.valueOf(s.getNumRows()));
			rows.add(row);
		}
		return new DefaultTableModel(rows, columns);
	}
}
