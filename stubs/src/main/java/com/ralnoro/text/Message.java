/* Stand-in for the vendor platform's message formatting helper (see README, "Stand-ins"). */
package com.ralnoro.text;

import java.text.MessageFormat;

/** Fills {0}, {1}, ... placeholders of a pattern (java.text.MessageFormat rules). */
public final class Message {
	private Message() {
	}

	public static String format(String pattern, Object... args) {
		return MessageFormat.format(pattern, args);
	}
}
