/*
 * Stub-mode task that yields canned analysis options XML in place of a stored process. execute
 * resolves the analysis type, falling back to an Analysis found in the inter-task results when
 * none was given. It then loads SampleDynamicViews reflectively, fetches the sample XML for the
 * session locale and publishes it as an inter-task result. getInputFieldViewXML returns that XML,
 * or null until execute has stored it.
 */
package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.queue.task.TaskJava;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.stub.ISampleDynamicViews;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;

public class AnalysisOptionXMLStpStubOutTask extends TaskJava implements AnalysisOptionXMLTaskIfc {
	private SessionInfo _si;
	private AnalysisType _analType;
	private String _inputFieldViewXML;

	public AnalysisOptionXMLStpStubOutTask(SessionInfo si,
			AnalysisType analType) {
		super(null);
		_si = si;
		_analType = analType;
	}

	/**
	 * This is the same key AnalysisOptionXMLStpTask reads its XML from.
	 */
	public String getResultName() {
		return "itcInputFieldViewXml";
	}

	public void execute() throws QueuingException {
		if (_analType == null) {
			Analysis anal = (Analysis) getInterTaskResult(Analysis.class
					.getName());
			if (anal == null) {
				throw new QueuingException(
						"_analType == null and no Analysis in inter-task results");
			} else {
				_analType = anal.getAnalysisType();
			}
		}
		try {
			Class theClass = Class
					.forName("com.ralnoro.analytics.mfg.warranty.core.dview.SampleDynamicViews");
			ISampleDynamicViews stub = (ISampleDynamicViews) theClass
					.newInstance();
			_inputFieldViewXML = stub.getSampleAnalysisOptionsXML(_analType,
					_si.getLocale());
			if (_logger.isInfoEnabled()) {
				getOwningJob().logJobComment("Canned XML: " + _inputFieldViewXML);
			}
			insertInterTaskResult(_inputFieldViewXML);
		} catch (Exception e) {
			throw new QueuingException("", e);
		}
	}

	public AnalysisType getAnalType() {
		return _analType;
	}

	public String getInputFieldViewXML() {
		return _inputFieldViewXML;
	}
}
