/* Stand-in for the workspace framework's AppPropertiesDialogFactory: the application's factory of properties dialogs, installed as a singleton (see README, "Stand-ins"). */
package com.ralnoro.wadmin.app;

/**
 * Singleton holder of the application's factory of properties dialogs; the application installs it at start.
 */
public class AppPropertiesDialogFactory
{
	private static AppPropertiesDialogFactory s_instance;

	public static void setInstance(AppPropertiesDialogFactory instance)
	{
		s_instance = instance;
	}

	public static AppPropertiesDialogFactory getInstance()
	{
		return s_instance;
	}
}
