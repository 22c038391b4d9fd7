/* Stand-in for the framework's CalendarDialog: a modal dialog around a CalendarPanel, closed by its OK button (see README, "Stand-ins"). */
package com.ralnoro.swing.visuals;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

/**
 * Shows the calendar panel modally; the panel's OK button closes the dialog.
 */
public class CalendarDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	public CalendarDialog(Frame owner, String title, final CalendarPanel panel)
	{
		super(owner, title, true);
		getContentPane().add(panel);
		panel.getOKButton().addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				panel.getOKButton().removeActionListener(this);
				setVisible(false);
			}
		});
		pack();
	}
}
