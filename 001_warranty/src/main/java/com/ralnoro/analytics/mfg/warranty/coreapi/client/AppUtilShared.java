package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Small helpers shared by the mid-tier and its clients.
 */
public class AppUtilShared {

	/** Characters a domain object (project, selection, report...) name may not contain. */
	private static final String INVALID_NAME_CHARS = "/\\<>\"|?*:";

	private static final double BYTES_PER_MEGABYTE = 1024.0 * 1024.0;

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * A valid name is not blank and holds no control character and none of / \ &lt; &gt; " | ? * :
	 */
	public static boolean isValidDomainObjectName(String name) {
		if (isEmpty(name)) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isISOControl(c) || INVALID_NAME_CHARS.indexOf(c) != -1) {
				return false;
			}
		}
		return true;
	}

	public static double convertFromBytesToMegabytes(double bytes) {
		return bytes / BYTES_PER_MEGABYTE;
	}

	/**
	 * Sorts in place: by natural order when the items are Comparable, otherwise by their string
	 * forms ignoring case. Nulls go last.
	 */
	public static void sort(List items) {
		Collections.sort(items, new Comparator() {
			public int compare(Object a, Object b) {
				if (a == null || b == null) {
					return a == b ? 0 : (a == null ? 1 : -1);
				}
				if (a instanceof Comparable && a.getClass().isInstance(b)) {
					return ((Comparable) a).compareTo(b);
				}
				return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
			}
		});
	}
}
