package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import java.io.Serializable;

/**
 * A filter on a variable of a view, shown with the given control.
 */
public class AnalysisViewFilter implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final AnalysisViewFilterControlType _controlType;
	private final String _variable;

	public AnalysisViewFilter(AnalysisViewFilterControlType controlType, String variable) {
		_controlType = controlType;
		_variable = variable;
	}
}
