/* Stand-in for the vendor's storage client library: RB, the messages of the in-memory OLAP classes. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap.embedded;

import java.util.HashMap;
import java.util.Map;

public class RB {
	private static final Map<String, String> TEXTS = new HashMap<String, String>();
	static {
		TEXTS.put("invalidAxis.ex.txt", "The axis is not valid for this result set.");
		TEXTS.put("skipAxis.ex.txt", "Axes must be added in order; an axis number was skipped.");
		TEXTS.put("invalidIndex.ex.txt", "The index is out of range.");
	}

	/** The message of the key; the prefix names the class that reports it. */
	public static String getStringResource(String prefix, String key) {
		String text = TEXTS.get(key);
		return (prefix == null ? "" : prefix + ": ") + (text == null ? key : text);
	}
}
