/* Stand-in for the workspace framework's WARootPane: the root pane of its dialogs (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import javax.swing.JButton;
import javax.swing.JRootPane;

/**
 * Root pane of {@link WAStandardDialog}.
 */
public class WARootPane extends JRootPane
{
	private static final long serialVersionUID = 1L;

	/** The button that Enter presses. */
	public void setRealDefaultButton(JButton button)
	{
		setDefaultButton(button);
	}
}
