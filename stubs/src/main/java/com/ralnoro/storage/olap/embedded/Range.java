/* Stand-in for the vendor's storage client library: Range, the part of an array that a (start, count) pair names. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap.embedded;

import com.ralnoro.storage.olap.OLAPException;

import java.util.Arrays;

final class Range {
	private Range() {}

	/** A negative start means "from the first", a negative count "to the end"; a start past the end is an error. */
	static <T> T[] of(T[] all, int start, int count, String what) throws OLAPException {
		if (start < 0) start = 0;
		if (start > all.length) throw new OLAPException(RB.getStringResource(what, "invalidIndex.ex.txt"));
		int end = count < 0 ? all.length : Math.min(all.length, start + count);
		return Arrays.copyOfRange(all, start, end);
	}
}
