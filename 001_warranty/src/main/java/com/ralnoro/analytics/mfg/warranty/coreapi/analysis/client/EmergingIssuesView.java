/*
 * Specializes the SILK graph view for emerging issues graphs, adding the graph type and an
 * optional variable list.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.GraphType;

import java.util.List;

/**
 * An emerging issues graph (baseline, model, matrix, Wu-Meeker or threshold).
 */
public class EmergingIssuesView extends SilkGraphicView {
	private static final long serialVersionUID = 16448L;

	private final GraphType _graphType;
	private List _wuMeekerVariables;

	public EmergingIssuesView(GraphType graphType, ID xmlViewId, ID dataId) {
		// Both map IDs are passed as null, so getMapDataCacheId always returns null for this view.
		super(xmlViewId, dataId, null, null);
		_graphType = graphType;
	}

	public void setWuMeekerVariables(List vars) {
		// Stored by reference, and null is accepted.
		_wuMeekerVariables = vars;
	}
}
