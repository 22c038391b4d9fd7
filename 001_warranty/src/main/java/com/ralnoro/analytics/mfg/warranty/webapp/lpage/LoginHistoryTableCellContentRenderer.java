/*
 * Formats login history table cells in the renderer's locale, giving Date values a date, time and
 * time zone format and passing every other value to the general object formatter.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage;

import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.TextFormatter;

import java.util.Date;
import java.util.Locale;

public class LoginHistoryTableCellContentRenderer extends BaseTableCellContentRenderer {

	public LoginHistoryTableCellContentRenderer(Locale locale) {
		super(locale);
	}

	@Override
    public Object getFormatedCellData(Object value) {
		Object result = null;

		// A null value fails this instanceof test, so it goes to formatObject.
		if (value instanceof java.util.Date) {
			result = TextFormatter.formatDateTimeTimeZone((Date) value, super.getLocale());
		}
		else{
			result = TextFormatter.formatObject(value, super.getLocale());
		}
		return result;
	}
}
