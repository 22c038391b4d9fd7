package com.ralnoro.iquery.metadata.serverprop.formats;

/**
 * Describes one format: its base name, category, the widths it accepts and whether it writes
 * dates, times or timestamps.
 */
public interface SASFormatDescription
{
	String getBaseFormatName();

	SASFormatCategory getType();

	int getMinWidth();

	int getMaxWidth();

	int getDefaultWidth();

	boolean isDecimalWidthSupported();

	/** @return the smallest decimal width, or -1 if decimal widths are not supported */
	int getMinDecimalWidth();

	int getMaxDecimalWidth();

	int getDefaultDecimalWidth();

	boolean isSupportedByOlap();

	boolean isDate();

	boolean isDateTime();

	boolean isTime();
}
