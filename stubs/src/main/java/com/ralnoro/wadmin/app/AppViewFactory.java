/* Stand-in for the workspace framework's AppViewFactory: the application's factory of views (the windows it opens on the desktop), installed as a singleton (see README, "Stand-ins"). */
package com.ralnoro.wadmin.app;

/**
 * Singleton holder of the application's factory of views (the windows it opens on the desktop); the application installs it at start.
 */
public class AppViewFactory
{
	private static AppViewFactory s_instance;

	public static void setInstance(AppViewFactory instance)
	{
		s_instance = instance;
	}

	public static AppViewFactory getInstance()
	{
		return s_instance;
	}
}
