package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

/**
 * A statistical graph of a data resource.
 */
public class StatGraphView extends GraphView {
	private static final long serialVersionUID = 16448L;

	public StatGraphView(ID xmlViewId, ID dataId) {
		super(xmlViewId, dataId);
	}
}
