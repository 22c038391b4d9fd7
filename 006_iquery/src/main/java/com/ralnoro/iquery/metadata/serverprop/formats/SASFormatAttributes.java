package com.ralnoro.iquery.metadata.serverprop.formats;

/**
 * The parts of a format string such as COMMA10.2: the base format name, the width and, where the
 * format has one, the decimal width, with the category of the format.
 */
public class SASFormatAttributes
{
	private final SASFormatCategory _type;
	private final String _baseFormatName;
	private final int _width;
	private final boolean _decimalWidthSupported;
	private final int _decimalWidth;

	SASFormatAttributes(SASFormatCategory type, String baseFormatName, int width,
			boolean decimalWidthSupported, int decimalWidth)
	{
		_type = type;
		_baseFormatName = baseFormatName;
		_width = width;
		_decimalWidthSupported = decimalWidthSupported;
		_decimalWidth = decimalWidth;
	}

	public SASFormatCategory getType()
	{
		return _type;
	}

	public String getBaseFormatName()
	{
		return _baseFormatName;
	}

	public int getWidth()
	{
		return _width;
	}

	public boolean isDecimalWidthSupported()
	{
		return _decimalWidthSupported;
	}

	public int getDecimalWidth()
	{
		return _decimalWidth;
	}
}
