package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

/**
 * A table the user cannot interact with; it may start out empty.
 */
public class NonInteractiveTableView extends StandardTableView {
	private static final long serialVersionUID = 16448L;

	private boolean _initiallyEmpty;

	public NonInteractiveTableView(ID resourceId) {
		super(resourceId);
	}

	public void setInitiallyEmpty(boolean b) {
		_initiallyEmpty = b;
	}
}
