/*
 * An execution exception that passes either a plain message or a MessageFormatter straight to
 * ExecutionException.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

public class MaxCellsExceededException extends ExecutionException
{

	public MaxCellsExceededException(final String message)
	{
		super(message);
	}

	public MaxCellsExceededException(final MessageFormatter message)
	{
		super(message);
	}
}
