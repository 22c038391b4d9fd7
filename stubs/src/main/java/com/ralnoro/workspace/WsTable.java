/* Stand-in for the workspace framework's WsTable: a JTable over a WsAbstractTableModel, with column widths and renderers from the model's columns (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A table. Column widths and renderers come from the model's columns. With a non-zero column
 * auto-resize mode the columns are widened to fit their header and cells; with a non-zero row mode
 * the rows are made as high as their tallest cell. Its popup menu (on by default) copies the
 * selected rows.
 */
public class WsTable extends JTable
{
	private static final long serialVersionUID = 1L;
	private boolean m_bPopupEnabled = true;

	public WsTable(WsAbstractTableModel model)
	{
		super(model);
		for (int i = 0; i < getColumnModel().getColumnCount(); i++)
		{
			TableColumn column = getColumnModel().getColumn(i);
			WsAbstractTableColumn desc = model.getTableColumn(column.getModelIndex());
			column.setPreferredWidth(desc.getWidth());
			if (desc.getCellRenderer() != null)
				column.setCellRenderer(desc.getCellRenderer());
		}
		final JPopupMenu popup = new JPopupMenu();
		popup.add(new AbstractAction(new WAdminResource(WsTable.class).getString("WsTable.Copy.txt"))
		{
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e)
			{
				TransferHandler.getCopyAction().actionPerformed(new ActionEvent(WsTable.this, ActionEvent.ACTION_PERFORMED, "copy"));
			}
		});
		addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				mouseReleased(e);
			}

			public void mouseReleased(MouseEvent e)
			{
				if (m_bPopupEnabled && e.isPopupTrigger())
					popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}

	public void setTablePopupMenuEnabled(boolean b)
	{
		m_bPopupEnabled = b;
	}

	/** @param mode non-zero: rows are as high as their tallest cell. */
	public void setRowAutoResizeMode(int mode)
	{
		if (mode == 0)
			return;
		for (int row = 0; row < getRowCount(); row++)
		{
			int height = getRowHeight();
			for (int col = 0; col < getColumnCount(); col++)
				height = Math.max(height, prepareRenderer(getCellRenderer(row, col), row, col).getPreferredSize().height);
			setRowHeight(row, height);
		}
	}

	/** @param mode non-zero: columns are as wide as their header and widest cell. */
	public void setColumnAutoResizeMode(int mode)
	{
		if (mode == 0)
			return;
		for (int col = 0; col < getColumnCount(); col++)
		{
			TableColumn column = getColumnModel().getColumn(col);
			TableCellRenderer header = column.getHeaderRenderer() != null ? column.getHeaderRenderer() : getTableHeader().getDefaultRenderer();
			Component c = header.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, -1, col);
			int width = c.getPreferredSize().width;
			for (int row = 0; row < getRowCount(); row++)
				width = Math.max(width, prepareRenderer(getCellRenderer(row, col), row, col).getPreferredSize().width);
			column.setPreferredWidth(width + getIntercellSpacing().width + 4);
		}
	}

	/** Hides the column of the model index; its data stays in the model. */
	public void hideColumn(int modelIndex)
	{
		int view = convertColumnIndexToView(modelIndex);
		if (view >= 0)
			removeColumn(getColumnModel().getColumn(view));
	}
}
