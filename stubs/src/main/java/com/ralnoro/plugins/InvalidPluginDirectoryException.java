/* Stand-in for the framework's InvalidPluginDirectoryException: a plug-in folder that does not exist (see README, "Stand-ins"). */
package com.ralnoro.plugins;

/**
 * A plug-in folder is missing or not a folder.
 */
public class InvalidPluginDirectoryException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidPluginDirectoryException(String message)
	{
		super(message);
	}
}
