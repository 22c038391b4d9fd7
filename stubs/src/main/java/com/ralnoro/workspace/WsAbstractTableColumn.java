/* Stand-in for the workspace framework's WsAbstractTableColumn: the description of one column of a WsAbstractTableModel (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import javax.swing.table.TableCellRenderer;

/**
 * A column: its index in the row lists, header, width, editability and renderer.
 */
public abstract class WsAbstractTableColumn
{
	private final int m_index;
	private final String m_name;
	private final int m_width;
	private boolean m_bEditable = true;
	private TableCellRenderer m_renderer;

	protected WsAbstractTableColumn(int index, String name, int width)
	{
		m_index = index;
		m_name = name;
		m_width = width;
	}

	/** @return the class of the column's values. */
	public abstract Class getColumnClass();

	public int getIndex()
	{
		return m_index;
	}

	public String getName()
	{
		return m_name;
	}

	public int getWidth()
	{
		return m_width;
	}

	public boolean isEditable()
	{
		return m_bEditable;
	}

	public void setEditable(boolean b)
	{
		m_bEditable = b;
	}

	/** @return the renderer, or null for the table's default one. */
	public TableCellRenderer getCellRenderer()
	{
		return m_renderer;
	}

	public void setCellRenderer(TableCellRenderer renderer)
	{
		m_renderer = renderer;
	}
}
