package com.ralnoro.iquery.metadata.expr.relational;

import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The unit of a relative time shift (second to year); its query text is the server's interval name.
 */
public final class TimeShiftUnit
{
	private static final Map<String, TimeShiftUnit> MAP = new ConcurrentHashMap<String, TimeShiftUnit>();

	public static final TimeShiftUnit SECOND = new TimeShiftUnit("second", "second");
	public static final TimeShiftUnit MINUTE = new TimeShiftUnit("minute", "minute");
	public static final TimeShiftUnit HOUR = new TimeShiftUnit("hour", "hour");
	public static final TimeShiftUnit DAY = new TimeShiftUnit("day", "day");
	public static final TimeShiftUnit WEEK = new TimeShiftUnit("week", "week");
	public static final TimeShiftUnit MONTH = new TimeShiftUnit("month", "month");
	public static final TimeShiftUnit QUARTER = new TimeShiftUnit("quarter", "qtr");
	public static final TimeShiftUnit YEAR = new TimeShiftUnit("year", "year");

	private final String _persistentForm;
	private final String _queryText;

	private TimeShiftUnit(String persistentForm, String queryText)
	{
		_persistentForm = persistentForm;
		_queryText = queryText;
		MAP.put(persistentForm, this);
	}

	/**
	 * @param persistentForm the form written by {@link #getPersistentForm()}
	 * @return the value, or null if the form is null or unknown
	 */
	public static TimeShiftUnit fromPersistentForm(String persistentForm)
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
	 * @return the plural display text, from the metadata bundle
	 */
	public String pluralDisplayText()
	{
		return IQModelImplUtilities.getMessage("TimeShiftUnit." + _persistentForm + ".plural.txt");
	}

	/**
	 * @return the display text, from the metadata bundle
	 */
	@Override
	public String toString()
	{
		return IQModelImplUtilities.getMessage("TimeShiftUnit." + _persistentForm + ".txt");
	}
}
