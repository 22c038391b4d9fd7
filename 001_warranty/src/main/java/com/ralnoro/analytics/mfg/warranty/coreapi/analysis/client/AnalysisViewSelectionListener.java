package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import java.io.Serializable;

/**
 * What a selection of values of a variable in a view does: show or filter another view, with a
 * condition.
 */
public class AnalysisViewSelectionListener implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final String _variable;
	private final String _whereClause;
	private final AnalysisViewSelectionHandlerActionType _actionType;

	public AnalysisViewSelectionListener(String variable, String whereClause, AnalysisViewSelectionHandlerActionType actionType) {
		_variable = variable;
		_whereClause = whereClause;
		_actionType = actionType;
	}

	public String getWhereClause() {
		return _whereClause;
	}
}
