package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;

/**
 * A task that yields the analysis options (input field view) XML of one analysis type: the
 * stored process task, or its stub-out replacement.
 */
public interface AnalysisOptionXMLTaskIfc extends TaskInterface {
	/**
	 * @return the analysis type the XML belongs to
	 */
	public AnalysisType getAnalType();

	/**
	 * @return the analysis options XML, once the task has run
	 */
	public String getInputFieldViewXML();
}
