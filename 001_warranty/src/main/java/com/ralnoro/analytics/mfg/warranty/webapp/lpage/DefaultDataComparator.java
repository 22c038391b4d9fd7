package com.ralnoro.analytics.mfg.warranty.webapp.lpage;

import com.ralnoro.util.GenericComparator;

import java.io.Serializable;
import java.text.Collator;
import java.util.Date;
import java.util.Locale;

/**
 * Compares the cell values of the tiles' tables: missing values first, numbers by value, dates by
 * time, other values of one comparable class by their own order, anything else by its text in the
 * order of the locale.
 */
public class DefaultDataComparator implements GenericComparator, Serializable {
	private static final long serialVersionUID = 1L;

	private final Locale locale;

	public DefaultDataComparator(Locale locale) {
		this.locale = locale == null ? Locale.getDefault() : locale;
	}

	public int compare(Object o1, Object o2) {
		if (o1 == null || o2 == null) {
			return o1 == null ? (o2 == null ? 0 : -1) : 1;
		}
		if (o1 instanceof Number && o2 instanceof Number) {
			return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
		}
		if (o1 instanceof Date && o2 instanceof Date) {
			return ((Date) o1).compareTo((Date) o2);
		}
		if (o1 instanceof Comparable && o1.getClass() == o2.getClass() && !(o1 instanceof String)) {
			return ((Comparable) o1).compareTo(o2);
		}
		return Collator.getInstance(locale).compare(o1.toString(), o2.toString());
	}
}
