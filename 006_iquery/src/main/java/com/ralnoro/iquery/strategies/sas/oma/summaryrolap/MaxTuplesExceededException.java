package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Thrown when the axes of a summary query together hold more tuples than allowed.
 */
public class MaxTuplesExceededException extends ExecutionException
{

	public MaxTuplesExceededException(final MessageFormatter message)
	{
		super(message);
	}
}
