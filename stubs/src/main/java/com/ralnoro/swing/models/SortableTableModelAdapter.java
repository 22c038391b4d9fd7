/* Stand-in for the vendor platform's sortable table model adapter (see README, "Stand-ins"). */
package com.ralnoro.swing.models;

import com.ralnoro.table.SortableInterface;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Presents a table model sorted by one or more columns, without changing it. Each column is
 * compared with the comparator set for it, else by natural order of Comparable values, else by
 * string form. Changes of the wrapped model drop the sort order.
 */
public class SortableTableModelAdapter extends AbstractTableModel implements SortableInterface {
	private static final long serialVersionUID = 1L;
	private final TableModel _model;
	private final Map<String, Comparator> _comparators = new HashMap<String, Comparator>();
	private int[] _rows;
	private String[] _sortedColumns = new String[0];
	private int[] _sortedDirections = new int[0];
	private boolean _sortAllowed = true;

	public SortableTableModelAdapter(TableModel model) {
		_model = model;
		_model.addTableModelListener(e -> {
			_rows = null;
			fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
		});
	}

	public TableModel getModel() {
		return _model;
	}

	public void setColumnComparator(String columnName, Comparator comparator) {
		_comparators.put(columnName, comparator);
	}

	public boolean isColumnSortable(String columnName) {
		return true;
	}

	public boolean isSortAllowed() {
		return _sortAllowed;
	}

	public void setSortAllowed(boolean allowed) {
		_sortAllowed = allowed;
	}

	public String[] getSortedColumns() {
		return _sortedColumns.clone();
	}

	public int[] getSortedDirections() {
		return _sortedDirections.clone();
	}

	/** Sorts by the named columns in turn; unknown or unsortable columns are skipped. */
	public void sort(String[] columnNames, int[] directions) {
		List<String> cols = new ArrayList<String>();
		List<Integer> dirs = new ArrayList<Integer>();
		if (_sortAllowed && columnNames != null) {
			for (int i = 0; i < columnNames.length; i++) {
				if (findColumn(columnNames[i]) >= 0 && isColumnSortable(columnNames[i])) {
					cols.add(columnNames[i]);
					dirs.add(directions != null && i < directions.length ? directions[i] : ASCENDING);
				}
			}
		}
		_sortedColumns = cols.toArray(new String[0]);
		_sortedDirections = dirs.stream().mapToInt(Integer::intValue).toArray();
		_rows = null;
		fireTableDataChanged();
	}

	public int findColumn(String columnName) {
		for (int i = 0; i < _model.getColumnCount(); i++)
			if (_model.getColumnName(i).equals(columnName))
				return i;
		return -1;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private int[] rows() {
		if (_rows == null || _rows.length != _model.getRowCount()) {
			Integer[] idx = new Integer[_model.getRowCount()];
			for (int i = 0; i < idx.length; i++)
				idx[i] = i;
			if (_sortedColumns.length > 0) {
				java.util.Arrays.sort(idx, (a, b) -> {
					for (int k = 0; k < _sortedColumns.length; k++) {
						int col = findColumn(_sortedColumns[k]);
						Object va = _model.getValueAt(a, col), vb = _model.getValueAt(b, col);
						Comparator c = _comparators.get(_sortedColumns[k]);
						int r;
						if (c != null)
							r = c.compare(va, vb);
						else if (va == null || vb == null)
							r = va == null ? (vb == null ? 0 : -1) : 1;
						else if (va instanceof Comparable && va.getClass().isInstance(vb))
							r = ((Comparable) va).compareTo(vb);
						else
							r = va.toString().compareTo(vb.toString());
						if (r != 0)
							return _sortedDirections[k] == DESCENDING ? -r : r;
					}
					return 0;
				});
			}
			int[] rows = new int[idx.length];
			for (int i = 0; i < rows.length; i++)
				rows[i] = idx[i];
			_rows = rows;
		}
		return _rows;
	}

	public int getRowCount() {
		return _model.getRowCount();
	}

	public int getColumnCount() {
		return _model.getColumnCount();
	}

	public String getColumnName(int column) {
		return _model.getColumnName(column);
	}

	public Class<?> getColumnClass(int column) {
		return _model.getColumnClass(column);
	}

	public Object getValueAt(int row, int column) {
		return _model.getValueAt(rows()[row], column);
	}

	public boolean isCellEditable(int row, int column) {
		return _model.isCellEditable(rows()[row], column);
	}

	public void setValueAt(Object value, int row, int column) {
		_model.setValueAt(value, rows()[row], column);
	}
}
