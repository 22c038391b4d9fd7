package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

/**
 * A data view drawn as a graph, with the ID of its graph definition in the view XML.
 */
public abstract class GraphView extends DataView {
	private static final long serialVersionUID = 16448L;

	private final ID _xmlViewId;

	protected GraphView(ID xmlViewId, ID dataId) {
		super(dataId);
		_xmlViewId = xmlViewId;
	}

	public ID getXMLViewId() {
		return _xmlViewId;
	}
}
