package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Where in the shifted period the result lies: the beginning, middle, end or the same place (the server's intnx alignment); NONE keeps the intnx default, the beginning.
 */
public final class TimeShiftAlignment
{
	private static final Map<String, TimeShiftAlignment> MAP = new ConcurrentHashMap<String, TimeShiftAlignment>();

	public static final TimeShiftAlignment NONE = new TimeShiftAlignment("none", "b");
	public static final TimeShiftAlignment BEGINNING = new TimeShiftAlignment("beginning", "b");
	public static final TimeShiftAlignment MIDDLE = new TimeShiftAlignment("middle", "m");
	public static final TimeShiftAlignment END = new TimeShiftAlignment("end", "e");
	public static final TimeShiftAlignment SAME = new TimeShiftAlignment("same", "s");

	private final String _persistentForm;
	private final String _queryText;

	private TimeShiftAlignment(String persistentForm, String queryText)
	{
		_persistentForm = persistentForm;
		_queryText = queryText;
		MAP.put(persistentForm, this);
	}

	/**
	 * @param persistentForm the form written by {@link #getPersistentForm()}
	 * @return the value, or null if the form is null or unknown
	 */
	public static TimeShiftAlignment fromPersistentForm(String persistentForm)
	{
		return persistentForm == null ? null : MAP.get(persistentForm);
	}

	public String getPersistentForm()
	{
		return _persistentForm;
	}

	/**
	 * @return the text written in the generated intnx call
	 */
	public String getQueryText()
	{
		return _queryText;
	}

	/**
	 * @return the display text, from the metadata bundle
	 */
	@Override
	public String toString()
	{
		return IQModelImplUtilities.getMessage("TimeShiftAlignment." + _persistentForm + ".txt");
	}
}
