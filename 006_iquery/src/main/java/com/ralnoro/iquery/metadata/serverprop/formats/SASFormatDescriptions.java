package com.ralnoro.iquery.metadata.serverprop.formats;

import java.util.List;

/**
 * The set of known format descriptions.
 */
public interface SASFormatDescriptions
{
	/**
	 * @return every format description, of all categories
	 */
	List<SASFormatDescription> getAllSASFormatDescriptions();

	/**
	 * @param type a category
	 * @return the format descriptions of the category; empty if it has none
	 */
	List<SASFormatDescription> getSASFormatDescriptions(SASFormatCategory type);

	/**
	 * @param baseFormatName a base format name, any case
	 * @return the description, or null if the format is not known
	 */
	SASFormatDescription getFormatDescription(String baseFormatName);
}
