/* Stand-in for the workspace framework's AppFrameworkManager: saves and restores the layout of the main window and its desktop windows in the application defaults file (see README, "Stand-ins"). */
package com.ralnoro.wadmin.app;

import com.ralnoro.workspace.Workspace;
import com.ralnoro.workspace.WorkspaceFile;

import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JInternalFrame;

/**
 * The layout is kept in the application defaults file as the keys Layout.MainFrame and
 * Layout.Frame.&lt;title&gt;, each "x,y,width,height".
 */
public class AppFrameworkManager
{
	private static AppFrameworkManager s_instance;

	public static void setInstance(AppFrameworkManager instance)
	{
		s_instance = instance;
	}

	public static AppFrameworkManager getInstance()
	{
		return s_instance;
	}

	/** Writes the bounds of the main frame and its desktop windows to the defaults file. */
	public void saveLayout()
	{
		Workspace ws = Workspace.getWorkspace();
		WorkspaceFile file = ws == null ? null : ws.getAppDefaultsFile();
		if (file == null)
			return;
		file.setPropertyString("Layout.MainFrame", format(ws.getBounds()));
		for (JInternalFrame frame : ws.getDesktop().getAllFrames())
			file.setPropertyString("Layout.Frame." + frame.getTitle(), format(frame.getBounds()));
		Workspace.getDefaultLogger().info("Layout saved");
	}

	/** Applies the bounds found in the defaults file. */
	public void restoreLayout()
	{
		Workspace ws = Workspace.getWorkspace();
		WorkspaceFile file = ws == null ? null : ws.getAppDefaultsFile();
		if (file == null)
			return;
		apply(ws, file.getPropertyString("Layout.MainFrame", null));
		for (JInternalFrame frame : ws.getDesktop().getAllFrames())
		{
			Rectangle r = parse(file.getPropertyString("Layout.Frame." + frame.getTitle(), null));
			if (r != null)
				frame.setBounds(r);
		}
	}

	private static void apply(Window window, String bounds)
	{
		Rectangle r = parse(bounds);
		if (r != null)
		{
			window.setBounds(r);
			Workspace.getDefaultLogger().info("Layout restored: main window at " + bounds);
		}
	}

	private static String format(Rectangle r)
	{
		return r.x + "," + r.y + "," + r.width + "," + r.height;
	}

	private static Rectangle parse(String s)
	{
		if (s == null)
			return null;
		String[] p = s.split(",");
		try
		{
			return p.length == 4 ? new Rectangle(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()), Integer.parseInt(p[3].trim())) : null;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
