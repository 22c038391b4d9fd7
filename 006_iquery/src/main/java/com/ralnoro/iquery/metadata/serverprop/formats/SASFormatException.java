/*
 * Reports format-reading errors as a MetadataException, taking the message as text or from a
 * MessageFormatter's toString, with an optional cause.
 */
package com.ralnoro.iquery.metadata.serverprop.formats;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Thrown when format descriptions cannot be read, or a format string cannot be understood.
 */
public class SASFormatException extends MetadataException
{
	private static final long serialVersionUID = 1L;

	public SASFormatException(String message)
	{
		super(message);
	}

	public SASFormatException(MessageFormatter message)
	{
		// A null formatter gives a null message instead of failing.
		super(message == null ? null : message.toString());
	}

	public SASFormatException(MessageFormatter message, Throwable cause)
	{
		super(cause, message == null ? null : message.toString());
	}

	public SASFormatException(Throwable cause, String message)
	{
		super(cause, message);
	}
}
