package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A view of an analysis result (a table, a graph, an image...), with its name, title and
 * interaction settings.
 */
public abstract class AnalysisView implements Serializable {
	private static final long serialVersionUID = 16448L;

	private String _name;
	private String _title;
	private ID _analysisId;
	private boolean _analyzeSubsetEnabledOnGraphs = true;
	private boolean _analyzeSeparatelyEnabledOnGraphs = true;
	private String _whereClause;
	private List _viewFilters = new ArrayList();
	private boolean _participatesInDataSync;
	private boolean _collapsable;
	private List _selectionListeners = new ArrayList();
	private String _drillIndexColumnVariable;
	private boolean _hasViewPort;

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public ID getAnalysisId() {
		return _analysisId;
	}

	public void setAnalysisId(ID id) {
		_analysisId = id;
	}

	public void setAnalyzeSubsetEnabledOnGraphs(boolean b) {
		_analyzeSubsetEnabledOnGraphs = b;
	}

	public void setAnalyzeSeparatelyEnabledOnGraphs(boolean b) {
		_analyzeSeparatelyEnabledOnGraphs = b;
	}

	/** An SQL-like condition restricting the rows shown, or null. */
	public String getWhereClause() {
		return _whereClause;
	}

	public void setWhereClause(String whereClause) {
		_whereClause = whereClause;
	}

	public void setViewFilters(List filters) {
		_viewFilters = filters == null ? new ArrayList() : filters;
	}

	public void setParticipatesInDataSync(boolean b) {
		_participatesInDataSync = b;
	}

	public void setCollapsable(boolean b) {
		_collapsable = b;
	}

	public void setSelectionListeners(List l) {
		_selectionListeners = l == null ? new ArrayList() : l;
	}

	public void setDrillIndexColumnVariable(String v) {
		_drillIndexColumnVariable = v;
	}

	/** True when only a window (view port) of the data is shown at a time. */
	public boolean hasViewPort() {
		return _hasViewPort;
	}

	public void setHasViewPort(boolean b) {
		_hasViewPort = b;
	}

	public String toString() {
		return _name;
	}
}
