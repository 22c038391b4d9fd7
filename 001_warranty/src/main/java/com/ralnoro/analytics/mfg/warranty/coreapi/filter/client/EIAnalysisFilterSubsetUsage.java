/*
 * Adds the emerging issues analysis's description and EI type to an analysis filter subset usage;
 * both stay null until their setters run.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;

/**
 * Use of a filter subset by an emerging issues analysis.
 */
public class EIAnalysisFilterSubsetUsage extends AnalysisFilterSubsetUsage {
	private static final long serialVersionUID = 16448L;

	private String _eiAnalysisDescription;
	private EIType _eiType;

	public void setEIAnalysisDescription(String d) {
		_eiAnalysisDescription = d;
	}

	public EIType getEIType() {
		return _eiType;
	}

	public void setEIType(EIType t) {
		_eiType = t;
	}
}
