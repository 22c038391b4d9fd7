package com.ralnoro.iquery.metadata.serverprop.formats;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;

import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The category of a format: numeric, date and time, character, currency conversion or user
 * defined. The format descriptions resource groups its formats by the category type name
 * (the CategoryTypeName attribute of a FormatCategoryGroup).
 */
public final class SASFormatCategory
{
	private static final Map<String, SASFormatCategory> MAP = new ConcurrentHashMap<String, SASFormatCategory>();

	public static final SASFormatCategory NUMERIC_CATEGORY = newCategory("Numeric", null, null);
	public static final SASFormatCategory DATE_TIME_CATEGORY = newCategory("DateTime", null, null);
	public static final SASFormatCategory CHARACTER_CATEGORY = newCategory("Character", null, null);
	public static final SASFormatCategory CURRENCY_CONVERSION_CATEGORY = newCategory("CurrencyConversion", null, null);
	public static final SASFormatCategory USER_DEFINED_CATEGORY = newCategory("UserDefined", null, null);

	private final String _typeName;
	private final String _labelKey;
	private final String _descriptionKey;

	private SASFormatCategory(String typeName, String labelKey, String descriptionKey)
	{
		_typeName = typeName;
		_labelKey = labelKey == null ? "SASFormatCategory." + typeName + ".label.txt" : labelKey;
		_descriptionKey = descriptionKey == null ? "SASFormatCategory." + typeName + ".description.txt" : descriptionKey;
	}

	/**
	 * @param typeName the category type name
	 * @return the category, or null if none has that name
	 */
	public static SASFormatCategory getCategory(String typeName)
	{
		return typeName == null ? null : MAP.get(typeName);
	}

	/**
	 * Registers a category, or returns the one already registered under the name.
	 *
	 * @param typeName the category type name
	 * @param labelKey the bundle key of the label, or null for the default key
	 * @param descriptionKey the bundle key of the description, or null for the default key
	 */
	public static SASFormatCategory newCategory(String typeName, String labelKey, String descriptionKey)
	{
		SASFormatCategory category = new SASFormatCategory(typeName, labelKey, descriptionKey);
		SASFormatCategory existing = MAP.putIfAbsent(typeName, category);
		return existing == null ? category : existing;
	}

	public String getTypeName()
	{
		return _typeName;
	}

	/**
	 * @return the label from the metadata bundle, or the type name when the bundle has none
	 */
	public String getLabel()
	{
		return text(_labelKey);
	}

	public String getDescription()
	{
		return text(_descriptionKey);
	}

	private String text(String key)
	{
		try
		{
			return IQMetadataResourceBundle.getStringResource(key);
		}
		catch (MissingResourceException e)
		{
			return _typeName;
		}
	}

	@Override
	public String toString()
	{
		return _typeName;
	}
}
