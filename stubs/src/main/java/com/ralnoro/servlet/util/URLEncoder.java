/* Stand-in for the vendor platform's servlet URL encoder (see README, "Stand-ins"). */
package com.ralnoro.servlet.util;

import java.io.UnsupportedEncodingException;

public final class URLEncoder {
	private URLEncoder() {
	}

	/**
	 * Encodes text for use in a URL in the given character encoding; a space becomes %20 (not
	 * "+"), so the result fits paths as well as query strings.
	 */
	public static String encodeURL(String text, String characterEncoding) throws UnsupportedEncodingException {
		return java.net.URLEncoder.encode(text, characterEncoding).replace("+", "%20");
	}
}
