package com.ralnoro.analytics.mfg.queueapi.client;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Miscellaneous client helpers.
 */
public class MiscUtil {

	private MiscUtil() {
	}

	/**
	 * @param locale locale string such as "en_US"; the default locale when empty
	 * @param ignoreCase whether case differences are ignored
	 * @return a locale-aware comparator of strings (other objects compare by their toString)
	 */
	public static Comparator getComparator(String locale, boolean ignoreCase) {
		return getComparator(QueueClientUtil.getLocaleFromLocaleStr(locale), ignoreCase);
	}

	/**
	 * @param locale the locale whose collation rules are used; the default locale when null
	 * @param ignoreCase whether case differences are ignored
	 * @return a locale-aware comparator of strings (other objects compare by their toString)
	 */
	public static Comparator getComparator(Locale locale, boolean ignoreCase) {
		final Collator collator = Collator.getInstance(locale == null ? Locale.getDefault() : locale);
		collator.setStrength(ignoreCase ? Collator.SECONDARY : Collator.TERTIARY);
		return new Comparator() {
			public int compare(Object o1, Object o2) {
				if (o1 == null || o2 == null) {
					return o1 == null ? (o2 == null ? 0 : -1) : 1;
				}
				return collator.compare(o1.toString(), o2.toString());
			}
		};
	}
}
