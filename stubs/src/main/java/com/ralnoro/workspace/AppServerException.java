/* Stand-in for the workspace framework's application server exception: the failure of a submit to the application server (see README, "Stand-ins"). */
package com.ralnoro.workspace;

/**
 * A submit to the application server failed.
 */
public class AppServerException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AppServerException(String message)
	{
		super(message);
	}

	public AppServerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
