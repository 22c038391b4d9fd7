package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Thrown when a resource named in an expression text cannot be identified. A single error
 * carries the scope and the start and end positions of the resource in the text; a summary
 * error carries the list of single errors.
 */
public class ResourceIdentificationException extends MetadataException
{
	private static final long serialVersionUID = 1L;

	private final ResourceScope _scope;
	private final int _startIndex;
	private final int _endIndex;
	private final List<ResourceIdentificationException> _errors;

	public ResourceIdentificationException(String message, ResourceScope scope, int startIndex, int endIndex)
	{
		super(message);
		_scope = scope;
		_startIndex = startIndex;
		_endIndex = endIndex;
		_errors = Collections.singletonList(this);
	}

	public ResourceIdentificationException(MessageFormatter message, ResourceScope scope, int startIndex,
			int endIndex)
	{
		this(message == null ? null : message.toString(), scope, startIndex, endIndex);
	}

	/**
	 * @param message the summary message, which is followed by the messages of the single errors,
	 *        one per line
	 * @param errors the single errors found
	 */
	public ResourceIdentificationException(String message, List errors)
	{
		super(withErrors(message, errors));
		_scope = null;
		_startIndex = -1;
		_endIndex = -1;
		_errors = new ArrayList<ResourceIdentificationException>(errors);
	}

	private static String withErrors(String message, List errors)
	{
		StringBuilder text = new StringBuilder(message == null ? "" : message);
		for (Object error : errors)
		{
			text.append('\n').append(((Throwable) error).getMessage());
		}
		return text.toString();
	}

	/**
	 * @return the single errors; a single error returns a list holding itself
	 */
	public List<ResourceIdentificationException> getErrors()
	{
		return new ArrayList<ResourceIdentificationException>(_errors);
	}

	public ResourceScope getScope()
	{
		return _scope;
	}

	public int getStartIndex()
	{
		return _startIndex;
	}

	public int getEndIndex()
	{
		return _endIndex;
	}
}
