/* Stand-in for the workspace framework's AppActionsManager: the application's actions, with its menu bar and toolbar (see README, "Stand-ins"). */
package com.ralnoro.wadmin.app.actions;

import com.ralnoro.workspace.ChangeProfileActionInterface;
import com.ralnoro.workspace.WAdminResource;
import com.ralnoro.workspace.Workspace;
import com.ralnoro.workspace.WsAbstractAction;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;

/**
 * The actions "Change Profile" (calls the workspace's profile action) and "Exit" (closes the main
 * window as its close box does), in a File menu and on the toolbar.
 */
public class AppActionsManager
{
	private static final WAdminResource s_bundle = new WAdminResource(AppActionsManager.class);
	private static AppActionsManager s_instance;

	private final WsAbstractAction m_changeProfile = new WsAbstractAction(s_bundle, "AppActionsManager.ChangeProfile", 0)
	{
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e)
		{
			ChangeProfileActionInterface action = Workspace.getWorkspace().getProfileAction();
			if (action != null)
				action.changeProfile();
		}
	};

	private final WsAbstractAction m_exit = new WsAbstractAction(s_bundle, "AppActionsManager.Exit", 0)
	{
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e)
		{
			Workspace ws = Workspace.getWorkspace();
			ws.dispatchEvent(new WindowEvent(ws, WindowEvent.WINDOW_CLOSING));
		}
	};

	public static void setInstance(AppActionsManager instance)
	{
		s_instance = instance;
	}

	public static AppActionsManager getInstance()
	{
		return s_instance;
	}

	public JToolBar getToolBar()
	{
		JToolBar bar = new JToolBar();
		bar.add(m_changeProfile);
		return bar;
	}

	public JMenuBar getMenuBar()
	{
		JMenu file = new JMenu(s_bundle.getString("AppActionsManager.File.txt"));
		file.add(m_changeProfile);
		file.addSeparator();
		file.add(m_exit);
		JMenuBar bar = new JMenuBar();
		bar.add(file);
		return bar;
	}
}
