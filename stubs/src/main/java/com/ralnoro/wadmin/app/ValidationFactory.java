/* Stand-in for the workspace framework's ValidationFactory: the application's factory of validators, installed as a singleton (see README, "Stand-ins"). */
package com.ralnoro.wadmin.app;

/**
 * Singleton holder of the application's factory of validators; the application installs it at start.
 */
public class ValidationFactory
{
	private static ValidationFactory s_instance;

	public static void setInstance(ValidationFactory instance)
	{
		s_instance = instance;
	}

	public static ValidationFactory getInstance()
	{
		return s_instance;
	}
}
