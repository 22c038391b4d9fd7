/* Stand-in for the vendor platform's locale-aware string comparator (see README, "Stand-ins"). */
package com.ralnoro.util;

import java.io.Serializable;
import java.text.Collator;

/**
 * Compares objects by their string form (toString), with a collator when one is given, else by
 * plain string order. Case is ignored unless case sensitivity is set. Nulls sort first.
 */
public class BaseStringComparator implements GenericComparator, Serializable {
	private static final long serialVersionUID = 1L;
	private final transient Collator _collator;
	private boolean _caseSensitive;
	private final boolean _ascending;

	public BaseStringComparator(Collator collator) {
		_collator = collator;
		_ascending = true;
	}

	/**
	 * @param ascending true for ascending order
	 * @param caseSensitive true to tell upper and lower case apart
	 */
	public BaseStringComparator(boolean ascending, boolean caseSensitive) {
		_collator = null;
		_ascending = ascending;
		_caseSensitive = caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		_caseSensitive = caseSensitive;
	}

	public int compare(Object o1, Object o2) {
		int r;
		if (o1 == null || o2 == null)
			r = o1 == null ? (o2 == null ? 0 : -1) : 1;
		else {
			String s1 = o1.toString(), s2 = o2.toString();
			if (_collator != null) {
				Collator c = (Collator) _collator.clone();
				c.setStrength(_caseSensitive ? Collator.TERTIARY : Collator.SECONDARY);
				r = c.compare(s1, s2);
			} else
				r = _caseSensitive ? s1.compareTo(s2) : s1.compareToIgnoreCase(s2);
		}
		return _ascending ? r : -r;
	}
}
