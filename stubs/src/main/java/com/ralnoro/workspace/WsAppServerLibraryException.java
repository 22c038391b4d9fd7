/* Stand-in for the workspace framework's WsAppServerLibraryException: a library could not be assigned or cleared (see README, "Stand-ins"). */
package com.ralnoro.workspace;

/**
 * Thrown by {@link WsAppServer} when a library could not be assigned or cleared.
 */
public class WsAppServerLibraryException extends AppServerException
{
	private static final long serialVersionUID = 1L;

	public WsAppServerLibraryException(String message)
	{
		super(message);
	}

	public WsAppServerLibraryException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
