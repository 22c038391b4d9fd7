package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;

import java.io.Serializable;

/**
 * The graphics analysis result of one alert, and whether the user may see it.
 */
public class EIAlertGraphicsDescriptor implements Serializable {
	private static final long serialVersionUID = 16448L;

	private ID _alertKey;
	private AnalysisResult _analysisResult;
	/** True unless an access check found otherwise. */
	private boolean _accessible = true;

	public EIAlertGraphicsDescriptor(ID alertKey, AnalysisResult analysisResult) {
		_alertKey = alertKey;
		_analysisResult = analysisResult;
	}

	/**
	 * The alert's key, which identifies the descriptor.
	 */
	public ID getId() {
		return _alertKey;
	}

	/**
	 * The alert key as a number, or null when the id is not numeric (a threshold report id).
	 */
	public Number getAlertKey() {
		try {
			return _alertKey == null ? null : Long.valueOf(_alertKey.getInternalRep().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public AnalysisResult getAnalysisResult() {
		return _analysisResult;
	}

	public boolean isAccessible() {
		return _accessible;
	}

	public void setAccessible(boolean accessible) {
		_accessible = accessible;
	}

	/**
	 * Marks the alert not accessible and replaces its result with the one explaining why.
	 */
	public void denyAccess(AnalysisResult accessDeniedResult) {
		_accessible = false;
		_analysisResult = accessDeniedResult;
	}
}
