/* Stand-in for the workspace framework's WsAppServerFailException: the server could not run the request (connection or SQL failure) (see README, "Stand-ins"). */
package com.ralnoro.workspace;

/**
 * Thrown by {@link WsAppServer} when the server could not run the request (connection or SQL failure).
 */
public class WsAppServerFailException extends AppServerException
{
	private static final long serialVersionUID = 1L;

	public WsAppServerFailException(String message)
	{
		super(message);
	}

	public WsAppServerFailException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
