/* Stand-in for the workspace framework's WAQuickPropertiesPane: the overview pane beside the browse tree (see README, "Stand-ins"). */
package com.ralnoro.wadmin.visuals.properties;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * The overview pane of the main window.
 */
public class WAQuickPropertiesPane extends JPanel
{
	private static final long serialVersionUID = 1L;

	public WAQuickPropertiesPane()
	{
		super(new BorderLayout());
		JTextArea text = new JTextArea(4, 20);
		text.setEditable(false);
		add(text, BorderLayout.CENTER);
	}
}
