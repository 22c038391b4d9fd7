package com.ralnoro.analytics.mfg.warranty.webapp.lpage;

import java.util.Locale;

/**
 * Base of the renderers that turn table cell values into the text shown for them, in one locale.
 */
public abstract class BaseTableCellContentRenderer {
	private final Locale locale;

	protected BaseTableCellContentRenderer(Locale locale) {
		this.locale = locale == null ? Locale.getDefault() : locale;
	}

	public Locale getLocale() {
		return locale;
	}

	/**
	 * @return the text (or other displayable object) shown for the cell value; never null
	 */
	public abstract Object getFormatedCellData(Object value);
}
