/* Stand-in for the vendor platform's password encoding ({SAS001}/{BASE64} prefixed base64) (see README, "Stand-ins"). */
package com.ralnoro.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

/**
 * Encodes passwords for storage: "sas001" gives {SAS001} and "base64" gives {BASE64}, each
 * followed by the base64 form of the UTF-8 bytes. This hides a password from a casual look; it
 * is not encryption.
 */
public final class SasPasswordString {
	private SasPasswordString() {
	}

	public static String encode(String method, String password) throws SasPasswordEncodingException {
		if (method == null || password == null)
			throw new SasPasswordEncodingException("No encoding method or password");
		String m = method.toUpperCase(Locale.ROOT);
		if (!m.equals("SAS001") && !m.equals("BASE64"))
			throw new SasPasswordEncodingException("Unsupported encoding: " + method);
		return "{" + m + "}" + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
	}

	/** Decodes an encoded password; a value without a known prefix is rejected. */
	public static String decode(String encoded) throws SasPasswordEncodingException {
		if (encoded != null) {
			String u = encoded.toUpperCase(Locale.ROOT);
			for (String p : new String[] { "{SAS001}", "{BASE64}" }) {
				if (u.startsWith(p)) {
					try {
						return new String(Base64.getDecoder().decode(encoded.substring(p.length())),
								StandardCharsets.UTF_8);
					} catch (IllegalArgumentException e) {
						throw new SasPasswordEncodingException("Bad encoded password");
					}
				}
			}
		}
		throw new SasPasswordEncodingException("Not an encoded password");
	}
}
