package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;

import java.io.Serializable;

/**
 * The graphics result of New Model alerts, with its title.
 */
public class NewModelResults implements Serializable {
	private static final long serialVersionUID = 16448L;

	private String _title;
	private AnalysisResult _result;

	public NewModelResults(String title, AnalysisResult result) {
		_title = title;
		_result = result;
	}
}
