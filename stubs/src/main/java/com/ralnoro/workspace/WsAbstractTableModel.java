/* Stand-in for the workspace framework's WsAbstractTableModel: a table model over a list of row lists, described by WsAbstractTableColumn objects (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import com.ralnoro.metadata.remote.MdException;

import java.rmi.RemoteException;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Rows are the Lists in {@link #m_lData}; the value of column c of a row is the row's element at the
 * column's index. Subclasses fill the data and move it to and from the store.
 */
public abstract class WsAbstractTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;

	/** The rows: each a List of cell values. */
	protected List m_lData;
	/** The columns. */
	protected WsAbstractTableColumn[] m_aColumns;

	/** Loads the store that the rows come from. */
	public abstract void populateStore() throws MdException, RemoteException;

	/** Fills the rows from the store. */
	public abstract void moveDataToModel() throws MdException, RemoteException;

	/** Writes the rows to the store. */
	public abstract void moveDataToStore() throws MdException, RemoteException;

	public WsAbstractTableColumn getTableColumn(int column)
	{
		return m_aColumns[column];
	}

	public int getRowCount()
	{
		return m_lData == null ? 0 : m_lData.size();
	}

	public int getColumnCount()
	{
		return m_aColumns == null ? 0 : m_aColumns.length;
	}

	public String getColumnName(int column)
	{
		return m_aColumns[column].getName();
	}

	public Class getColumnClass(int column)
	{
		return m_aColumns[column].getColumnClass();
	}

	public boolean isCellEditable(int row, int column)
	{
		return m_aColumns[column].isEditable();
	}

	public Object getValueAt(int row, int column)
	{
		List r = (List)m_lData.get(row);
		int index = m_aColumns[column].getIndex();
		return index < r.size() ? r.get(index) : null;
	}

	public void setValueAt(Object value, int row, int column)
	{
		((List)m_lData.get(row)).set(m_aColumns[column].getIndex(), value);
		fireTableCellUpdated(row, column);
	}
}
