package com.ralnoro.analytics.mfg.warranty.core.data;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.XMLUtil;
import com.ralnoro.analytics.mfg.warranty.core.analysis.AnalysisViewParser;
import com.ralnoro.analytics.mfg.warranty.core.stub.ISampleGraphData;
import com.ralnoro.analytics.mfg.warranty.core.util.FileReader;
import com.ralnoro.analytics.mfg.warranty.core.util.MiscUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.io.File;
import java.net.URL;
import java.util.Locale;

import org.w3c.dom.Document;

/**
 * Stub-out mode analysis results: the result of an analysis type is read from the sample
 * directory of that type on the class path (SAMPLE_DIRECTORY plus the type's internal
 * representation), the same way a real result is read from its catalog: the meta XML file named
 * after the type, parsed with the files it refers to. A type without a sample folder of its own
 * takes the shared sample (SHARED_SAMPLE's folder), the details view of the analysis definition.
 */
public class SampleGraphData implements ISampleGraphData
{
/**
 * Class path folder holding one sample folder per analysis type.
 */
public static final String SAMPLE_DIRECTORY = "com/ralnoro/analytics/mfg/warranty/core/data/samples/";

/**
 * The analysis type whose sample folder is the shared sample.
 */
public static final String SHARED_SAMPLE = "PARETO";

public AnalysisResult createSampleResult(AnalysisType type, Locale locale, ID runId) throws WarrantyException
    {
    if (type == null)
        throw new IllegalArgumentException("null analysis type");
    String typeName = type.getInternalRepresentation();
    URL url = SampleGraphData.class.getClassLoader().getResource(SAMPLE_DIRECTORY + typeName);
    if (url == null)
        {
        typeName = SHARED_SAMPLE;
        url = SampleGraphData.class.getClassLoader().getResource(SAMPLE_DIRECTORY + typeName);
        }
    if (url == null || !"file".equals(url.getProtocol()))
        throw new WarrantyException("No sample result for analysis type " + typeName);
    try
        {
        FileReader reader = new FileReader(new File(url.toURI()));
        String metaXML = (String) reader.read(MiscUtil.getMetaXMLFileName(typeName));
        if (metaXML == null)
            throw new WarrantyException("No sample meta XML for analysis type " + typeName);
        Document analysisViewDoc = XMLUtil.parse(metaXML, false);
        return AnalysisViewParser.parse(analysisViewDoc, locale, reader, true, runId);
        }
    catch (WarrantyException e)
        {
        throw e;
        }
    catch (Exception e)
        {
        throw new WarrantyException("Failed to read the sample result of analysis type " + typeName, e);
        }
    }
}
