package com.ralnoro.analytics.mfg.warranty.webapp.lpage;

import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.TextFormatter;

import java.util.Locale;

/**
 * Renders table cells for the locale: dates with date, time and time zone, numbers with the
 * locale's number format, anything else as its text, and a missing value as empty text.
 */
public class DefaultTableCellContentsRenderer extends BaseTableCellContentRenderer {

	public DefaultTableCellContentsRenderer(Locale locale) {
		super(locale);
	}

	@Override
	public Object getFormatedCellData(Object value) {
		return TextFormatter.formatObject(value, super.getLocale());
	}
}
