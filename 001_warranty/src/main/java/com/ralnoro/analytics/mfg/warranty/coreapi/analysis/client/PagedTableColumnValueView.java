package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the values of the selected row of a paged table for the given columns (indices); all
 * columns when none are given.
 */
public class PagedTableColumnValueView extends AnalysisView {
	private static final long serialVersionUID = 16448L;

	private final List _columnIndices;

	public PagedTableColumnValueView() {
		this(new ArrayList(0));
	}

	public PagedTableColumnValueView(List columnIndices) {
		_columnIndices = columnIndices;
	}
}
