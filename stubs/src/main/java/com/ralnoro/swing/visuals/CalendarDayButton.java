/* Stand-in for the framework's CalendarDayButton: one day of a CalendarPanel (see README, "Stand-ins"). */
package com.ralnoro.swing.visuals;

import javax.swing.JButton;

/**
 * A day button; its text is the day of the month, empty for cells outside the month.
 */
public class CalendarDayButton extends JButton
{
	private static final long serialVersionUID = 1L;

	public CalendarDayButton()
	{
		super(" ");
		setFocusable(true);
	}
}
