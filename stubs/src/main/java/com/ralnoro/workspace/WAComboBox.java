/* Stand-in for the workspace framework's WAComboBox: a combo box whose list can hold separators (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSeparator;

/**
 * A combo box. The item {@link #SEPARATOR} is drawn as a line and cannot be selected.
 */
public class WAComboBox extends JComboBox
{
	private static final long serialVersionUID = 1L;

	/** Add this item to draw a separator line. */
	public static final Object SEPARATOR = new JSeparator();

	public WAComboBox()
	{
		super();
		setRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focused)
			{
				if (value == SEPARATOR)
					return (Component)SEPARATOR;
				return super.getListCellRendererComponent(list, value, index, selected, focused);
			}
		});
	}

	public void setSelectedItem(Object item)
	{
		if (item != SEPARATOR)
			super.setSelectedItem(item);
	}
}
