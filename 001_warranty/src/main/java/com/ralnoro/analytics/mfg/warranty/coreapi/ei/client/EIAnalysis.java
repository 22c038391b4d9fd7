package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;

/**
 * An emerging issues analysis definition: an analysis with the id of its current analysis
 * record, its validation state and its emerging issues status.
 */
public class EIAnalysis extends Analysis {
	private static final long serialVersionUID = 16448L;

	private ID _currentAnalysisTableId;
	private boolean _validated;
	private EIStatus _eiStatus;

	public ID getCurrentAnalysisTableId() {
		return _currentAnalysisTableId;
	}

	public void setCurrentAnalysisTableId(ID id) {
		_currentAnalysisTableId = id;
	}

	public void setValidated(boolean validated) {
		_validated = validated;
	}

	public void setEIStatus(EIStatus status) {
		_eiStatus = status;
	}
}
