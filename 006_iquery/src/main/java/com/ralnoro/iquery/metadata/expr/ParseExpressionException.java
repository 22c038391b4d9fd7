package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Thrown when an expression text cannot be tokenized. Holds where in the text the error was
 * found and the tokenizer state at that point.
 */
public class ParseExpressionException extends MetadataException
{
	private static final long serialVersionUID = 1L;

	private final int _index;
	private final int _state;

	/**
	 * @param message the error message
	 * @param index the position in the expression text where the error was found
	 * @param state the tokenizer state at that position
	 */
	public ParseExpressionException(MessageFormatter message, int index, int state)
	{
		super(message == null ? null : message.toString());
		_index = index;
		_state = state;
	}

	public int getIndex()
	{
		return _index;
	}

	public int getState()
	{
		return _state;
	}
}
