/*
 * Declares how to build a sample AnalysisResult for a given analysis type, locale and run ID,
 * failing with WarrantyException, and holds a fully qualified class name as a string constant.
 */
package com.ralnoro.analytics.mfg.warranty.core.stub;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.Locale;

public interface ISampleGraphData
{
public static final String IMPLEMENTATION_CLASS_NAME = "com.ralnoro.analytics.mfg.warranty.core.data.SampleGraphData";
    
public AnalysisResult createSampleResult(AnalysisType type, Locale locale, ID runId) throws WarrantyException;
}
