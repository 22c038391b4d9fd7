package com.ralnoro.iquery.metadata.serverprop.formats;

import java.util.Locale;

/**
 * Builds the format descriptions from the format descriptions resource.
 */
interface SASFormatDescriptionsBuilder
{
	/**
	 * @param descDefaultlocale the locale of the descriptions, or null for the default locale
	 */
	SASFormatDescriptions build(Locale descDefaultlocale) throws SASFormatException;
}
