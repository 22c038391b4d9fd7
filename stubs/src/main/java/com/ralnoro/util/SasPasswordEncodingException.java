/* Stand-in for the vendor platform's password encoding exception (see README, "Stand-ins"). */
package com.ralnoro.util;

/** A password could not be encoded or decoded. */
public class SasPasswordEncodingException extends Exception {
	private static final long serialVersionUID = 1L;

	public SasPasswordEncodingException(String message) {
		super(message);
	}
}
