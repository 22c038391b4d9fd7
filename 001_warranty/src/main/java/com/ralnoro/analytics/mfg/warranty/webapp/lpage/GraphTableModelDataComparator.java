package com.ralnoro.analytics.mfg.warranty.webapp.lpage;

import java.util.Locale;

/**
 * Compares the cells of a {@link GraphTableModel}: the graph data's numbers by value, its texts in
 * the order of the locale, missing values first.
 */
public class GraphTableModelDataComparator extends DefaultDataComparator {
	private static final long serialVersionUID = 1L;

	public GraphTableModelDataComparator(Locale locale) {
		super(locale);
	}
}
