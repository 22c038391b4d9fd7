package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.queueapi.client.XMLUtil;
import com.ralnoro.analytics.mfg.warranty.core.stub.ISampleDynamicViews;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Stub-out mode analysis options XML: the XML of an analysis type is the class path resource
 * SAMPLE_DIRECTORY + &lt;type's internal representation&gt; + "_options.xml"; a type without one
 * takes no value lists (NO_VALUE_LISTS), so its options are free text and their stored values.
 */
public class SampleDynamicViews implements ISampleDynamicViews {
	private static final Logger _logger = Logger.getLogger(SampleDynamicViews.class.getName());

	/**
	 * Class path folder holding the sample analysis options XML files.
	 */
	public static final String SAMPLE_DIRECTORY = "com/ralnoro/analytics/mfg/warranty/core/dview/samples/";

	/**
	 * The analysis options XML of a type without a sample of its own.
	 */
	public static final String NO_VALUE_LISTS = "<InputFields/>";

	public boolean isSampleAnalysisOptionsXMLAvailable(AnalysisType type, Locale locale) {
		return type != null;
	}

	/**
	 * @return the sample XML (NO_VALUE_LISTS when the type has none), or null when it cannot be
	 *         read
	 */
	public String getSampleAnalysisOptionsXML(AnalysisType type, Locale locale) {
		if (type == null) {
			return null;
		}
		InputStream in = getClass().getClassLoader().getResourceAsStream(resourceName(type));
		if (in == null) {
			return NO_VALUE_LISTS;
		}
		try {
			return XMLUtil.readInputStream(in);
		} catch (IOException e) {
			_logger.error("Failed to read sample analysis options of " + type.getInternalRepresentation(), e);
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	private static String resourceName(AnalysisType type) {
		return SAMPLE_DIRECTORY + type.getInternalRepresentation() + "_options.xml";
	}
}
