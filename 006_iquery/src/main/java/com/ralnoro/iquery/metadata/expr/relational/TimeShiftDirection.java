package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The direction of a relative time shift: previous, current or next period.
 */
public final class TimeShiftDirection
{
	private static final Map<String, TimeShiftDirection> MAP = new ConcurrentHashMap<String, TimeShiftDirection>();

	public static final TimeShiftDirection PREVIOUS = new TimeShiftDirection("previous", "-");
	public static final TimeShiftDirection CURRENT = new TimeShiftDirection("current", "");
	public static final TimeShiftDirection NEXT = new TimeShiftDirection("next", "+");

	private final String _persistentForm;
	private final String _queryText;

	private TimeShiftDirection(String persistentForm, String queryText)
	{
		_persistentForm = persistentForm;
		_queryText = queryText;
		MAP.put(persistentForm, this);
	}

	/**
	 * @param persistentForm the form written by {@link #getPersistentForm()}
	 * @return the value, or null if the form is null or unknown
	 */
	public static TimeShiftDirection fromPersistentForm(String persistentForm)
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
		return IQModelImplUtilities.getMessage("TimeShiftDirection." + _persistentForm + ".txt");
	}
}
