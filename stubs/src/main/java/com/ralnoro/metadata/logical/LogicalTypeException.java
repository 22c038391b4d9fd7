/* Stand-in for the framework's LogicalTypeException: a failure of the logical object factory (see README, "Stand-ins"). */
package com.ralnoro.metadata.logical;

/**
 * The logical object factory failed; the cause tells why.
 */
public class LogicalTypeException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LogicalTypeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
