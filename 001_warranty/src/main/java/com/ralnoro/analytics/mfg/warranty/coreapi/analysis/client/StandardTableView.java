package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

/**
 * A data resource shown as a table.
 */
public class StandardTableView extends DataView {
	private static final long serialVersionUID = 16448L;

	public StandardTableView(ID resourceId) {
		super(resourceId);
	}
}
