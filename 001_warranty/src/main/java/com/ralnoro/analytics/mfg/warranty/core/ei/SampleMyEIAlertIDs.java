package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.warranty.core.stub.ISampleMyEIAlertIDs;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Stub-out mode "my alerts" keys: the class path properties file SAMPLE_RESOURCE maps the
 * metadata name of each emerging issues type to its comma separated alert keys.
 */
public class SampleMyEIAlertIDs implements ISampleMyEIAlertIDs
{
	private static final Logger _logger = Logger.getLogger(SampleMyEIAlertIDs.class.getName());

	/**
	 * Class path resource holding the sample alert keys.
	 */
	public static final String SAMPLE_RESOURCE = "com/ralnoro/analytics/mfg/warranty/core/ei/samples/myEIAlertIDs.properties";

	public boolean isSampleMyAlertIDsAvailable(EIType type, Locale locale)
	{
		String ids = getSampleMyAlertIDs(type, locale);
		return ids != null && ids.trim().length() > 0;
	}

	/**
	 * @return the alert keys of the type, or null when there are none
	 */
	public String getSampleMyAlertIDs(EIType type, Locale locale)
	{
		if (type == null)
		{
			return null;
		}
		InputStream in = getClass().getClassLoader().getResourceAsStream(SAMPLE_RESOURCE);
		if (in == null)
		{
			return null;
		}
		try
		{
			Properties samples = new Properties();
			samples.load(in);
			return samples.getProperty(type.getMetadataName());
		}
		catch (IOException e)
		{
			_logger.error("Failed to read " + SAMPLE_RESOURCE, e);
			return null;
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				// nothing to do
			}
		}
	}
}
