/* Stand-in for the workspace framework's WAPanel: the base panel of dialogs and tabs, with the initialize / layoutWidgets / validateData steps (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import javax.swing.JPanel;

/**
 * A panel that subclasses build in two steps, {@link #initialize()} (make the widgets) and
 * {@link #layoutWidgets()} (place them), and that checks its input in {@link #validateData()}.
 */
public class WAPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	public WAPanel()
	{
		super();
	}

	/** Makes the widgets; nothing here. */
	protected void initialize()
	{
	}

	/** Places the widgets; nothing here. */
	protected void layoutWidgets()
	{
	}

	/** @return true when the input is valid; the panel shows the problem otherwise. */
	public boolean validateData()
	{
		return true;
	}
}
