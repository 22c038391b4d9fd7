/* Stand-in for the workspace framework's WsAppServerCodeException: the submitted code ran with errors; the log tells which (see README, "Stand-ins"). */
package com.ralnoro.workspace;

/**
 * Thrown by {@link WsAppServer} when the submitted code ran with errors; the log tells which.
 */
public class WsAppServerCodeException extends AppServerException
{
	private static final long serialVersionUID = 1L;

	public WsAppServerCodeException(String message)
	{
		super(message);
	}

	public WsAppServerCodeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
