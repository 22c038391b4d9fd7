/* Stand-in for the vendor platform's list factory (see README, "Stand-ins"). */
package com.ralnoro.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Creates the lists the platform uses. */
public final class ListFactory {
	private ListFactory() {
	}

	public static <T> List<T> newList() {
		return new ArrayList<T>();
	}

	/** A new list holding the elements of the given collection (empty for null). */
	public static <T> List<T> newList(Collection<? extends T> elements) {
		return elements == null ? new ArrayList<T>() : new ArrayList<T>(elements);
	}
}
