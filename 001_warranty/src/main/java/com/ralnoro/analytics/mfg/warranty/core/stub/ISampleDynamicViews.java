package com.ralnoro.analytics.mfg.warranty.core.stub;

import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;

import java.util.Locale;

/**
 * Supplies sample analysis options XML when the application runs in stub-out mode, in place of
 * the stored process that builds it.
 */
public interface ISampleDynamicViews
{
/**
 * The implementation is named only as a string, so this interface never imports that class.
 */
public static final String IMPLEMENTATION_CLASS_NAME = "com.ralnoro.analytics.mfg.warranty.core.dview.SampleDynamicViews";

/**
 * @return true when a sample analysis options XML exists for the analysis type and locale
 */
public boolean isSampleAnalysisOptionsXMLAvailable(AnalysisType type, Locale locale);

/**
 * @return the sample analysis options XML for the analysis type and locale
 */
public String getSampleAnalysisOptionsXML(AnalysisType type, Locale locale);
}
