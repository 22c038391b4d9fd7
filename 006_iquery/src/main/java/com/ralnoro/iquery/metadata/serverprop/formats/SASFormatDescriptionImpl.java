/*
 * Holds one format's description as values fixed at construction and returned unchanged by the
 * getters. The resource constructor forwards to the server constructor, so both kinds of
 * description end in the same field assignments.
 */
package com.ralnoro.iquery.metadata.serverprop.formats;

import java.util.Locale;

/**
 * One format description, read from the format descriptions resource or reported by a server.
 */
class SASFormatDescriptionImpl implements SASFormatDescription
{
	private final SASFormatCategory _type;
	private final String _baseName;
	/**
	 * The width limits and the default are stored exactly as the caller gives them.
	 */
	private final int _minWidth;
	private final int _maxWidth;
	private final int _defaultWidth;
	private final boolean _olapSupported;
	private final boolean _decimalWidthSupported;
	/**
	 * Stored as given, so a caller following the interface passes -1 when decimal widths are not
	 * supported.
	 */
	private final int _minDecimalWidth;
	private final int _maxDecimalWidth;
	private final int _defaultDecimalWidth;
	/**
	 * The date, datetime and time flags are separate booleans; each getter returns its flag as
	 * passed.
	 */
	private final boolean _isDate;
	private final boolean _isDateTime;
	private final boolean _isTime;

	/**
	 * A description read from the format descriptions resource; its text is found in the bundle
	 * named by descPropFileName.
	 */
	SASFormatDescriptionImpl(SASFormatCategory type, String baseName, int minWidth, int maxWidth,
			int defaultWidth, boolean olapSupported, boolean decimalWidthSupported, int minDecimalWidth,
			int maxDecimalWidth, int defaultDecimalWidth, String descPropFileName, Locale descDefaultLocale,
			String example, boolean isLocalized, String exampleValue, boolean isDate, boolean isDateTime,
			boolean isTime)
	{
		// Passes a null description and the example on to the server constructor.
		this(type, baseName, minWidth, maxWidth, defaultWidth, olapSupported, decimalWidthSupported,
				minDecimalWidth, maxDecimalWidth, defaultDecimalWidth, null, example, isDate, isDateTime, isTime);
	}

	/**
	 * A description reported by a server, with its text.
	 */
	SASFormatDescriptionImpl(SASFormatCategory type, String baseName, int minWidth, int maxWidth,
			int defaultWidth, boolean olapSupported, boolean decimalWidthSupported, int minDecimalWidth,
			int maxDecimalWidth, int defaultDecimalWidth, String description, String example,
			boolean isDate, boolean isDateTime, boolean isTime)
	{
		// Every field is final and set only here, so a description never changes after
		// construction.
		_type = type;
		_baseName = baseName;
		_minWidth = minWidth;
		_maxWidth = maxWidth;
		_defaultWidth = defaultWidth;
		_olapSupported = olapSupported;
		_decimalWidthSupported = decimalWidthSupported;
		_minDecimalWidth = minDecimalWidth;
		_maxDecimalWidth = maxDecimalWidth;
		_defaultDecimalWidth = defaultDecimalWidth;
		_isDate = isDate;
		_isDateTime = isDateTime;
		_isTime = isTime;
	}

	/**
	 * The name keeps the case it was given; SASFormatDescriptionsImpl makes lookups by name
	 * case-free.
	 */
	public String getBaseFormatName()
	{
		return _baseName;
	}

	public SASFormatCategory getType()
	{
		return _type;
	}

	public int getMinWidth()
	{
		return _minWidth;
	}

	public int getMaxWidth()
	{
		return _maxWidth;
	}

	public int getDefaultWidth()
	{
		return _defaultWidth;
	}

	public boolean isDecimalWidthSupported()
	{
		return _decimalWidthSupported;
	}

	public int getMinDecimalWidth()
	{
		return _minDecimalWidth;
	}

	public int getMaxDecimalWidth()
	{
		return _maxDecimalWidth;
	}

	public int getDefaultDecimalWidth()
	{
		return _defaultDecimalWidth;
	}

	public boolean isSupportedByOlap()
	{
		return _olapSupported;
	}

	public boolean isDate()
	{
		return _isDate;
	}

	public boolean isDateTime()
	{
		return _isDateTime;
	}

	public boolean isTime()
	{
		return _isTime;
	}

	@Override
	public String toString()
	{
		// Returns the base name, so a printed description shows its format name.
		return _baseName;
	}
}
