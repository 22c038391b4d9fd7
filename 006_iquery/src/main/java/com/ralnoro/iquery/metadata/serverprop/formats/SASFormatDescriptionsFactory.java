package com.ralnoro.iquery.metadata.serverprop.formats;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the format descriptions read from the format descriptions resource, one set per locale.
 */
public final class SASFormatDescriptionsFactory
{
	private static final SASFormatDescriptionsFactory INSTANCE = new SASFormatDescriptionsFactory();

	private final Map<Locale, SASFormatDescriptions> _byLocale = new ConcurrentHashMap<Locale, SASFormatDescriptions>();

	private SASFormatDescriptionsFactory()
	{
	}

	public static SASFormatDescriptionsFactory getInstance()
	{
		return INSTANCE;
	}

	/**
	 * @param locale the locale of the descriptions, or null for the default locale
	 * @return the format descriptions
	 * @throws SASFormatException if the resource cannot be read
	 */
	public static SASFormatDescriptions getSASFormatDescriptions(Locale locale) throws SASFormatException
	{
		return INSTANCE.getDescriptions(locale);
	}

	/**
	 * @return the format descriptions of the default locale
	 * @throws SASFormatException if the resource cannot be read
	 */
	public SASFormatDescriptions getSASFormatDescriptions() throws SASFormatException
	{
		return getDescriptions(null);
	}

	private SASFormatDescriptions getDescriptions(Locale locale) throws SASFormatException
	{
		Locale key = locale == null ? Locale.getDefault() : locale;
		SASFormatDescriptions descs = _byLocale.get(key);
		if (descs == null)
		{
			descs = SASFormatDescriptionsBuilderImpl.getInstance().build(locale);
			_byLocale.put(key, descs);
		}
		return descs;
	}
}
