/*
 * Groups child views into one layout view. AnalysisResult walks these children recursively when it
 * attaches resources.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Views laid out together, horizontally (0) or vertically (1).
 */
public class CompositeView extends AnalysisView {
	private static final long serialVersionUID = 16448L;

	private final List _views;
	private final int _layoutOrientation;

	public CompositeView(List views, int layoutOrientation) {
		// A null list becomes an empty one, so getViews never returns null.
		_views = views == null ? new ArrayList() : views;
		_layoutOrientation = layoutOrientation;
	}

	public List getViews() {
		return _views;
	}
}
