package com.ralnoro.analytics.mfg.warranty.core.stub;

import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;

import java.util.Locale;

/**
 * Supplies sample "my alerts" keys when the application runs in stub-out mode, in place of the
 * stored process that reads the user's subscriptions.
 */
public interface ISampleMyEIAlertIDs
{
/**
 * The implementation is named only as a string, so this interface never imports that class.
 */
public static final String IMPLEMENTATION_CLASS_NAME = "com.ralnoro.analytics.mfg.warranty.core.ei.SampleMyEIAlertIDs";

/**
 * @return true when sample alert keys exist for the emerging issue type and locale
 */
public boolean isSampleMyAlertIDsAvailable(EIType type, Locale locale);

/**
 * @return the sample alert keys for the emerging issue type, comma separated (e.g. "12, 7, 30")
 */
public String getSampleMyAlertIDs(EIType type, Locale locale);
}
