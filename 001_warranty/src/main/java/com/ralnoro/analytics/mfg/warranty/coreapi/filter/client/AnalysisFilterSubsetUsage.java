package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;

import java.io.Serializable;

/**
 * One use of a filter subset by an analysis (of a report, a project or an emerging issues
 * analysis).
 */
public abstract class AnalysisFilterSubsetUsage implements Serializable {
	private static final long serialVersionUID = 16448L;

	private ID _analysisId;
	private String _analysisName;
	private AnalysisStatus _analysisStatus;

	public ID getAnalysisId() {
		return _analysisId;
	}

	public void setAnalysisId(ID id) {
		_analysisId = id;
	}

	public String getAnalysisName() {
		return _analysisName;
	}

	public void setAnalysisName(String name) {
		_analysisName = name;
	}

	public AnalysisStatus getAnalysisStatus() {
		return _analysisStatus;
	}

	public void setAnalysisStatus(AnalysisStatus status) {
		_analysisStatus = status;
	}
}
