/* Stand-in for the workspace framework's AppDesktop: the desktop that the application's windows open in (see README, "Stand-ins"). */
package com.ralnoro.wadmin.app;

import javax.swing.JDesktopPane;

/**
 * The application's desktop.
 */
public class AppDesktop extends JDesktopPane
{
	private static final long serialVersionUID = 1L;

	public AppDesktop()
	{
		super();
	}
}
