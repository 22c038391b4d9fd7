/* Stand-in for the vendor platform's themes exception (see README, "Stand-ins"). */
package com.ralnoro.webapp.themes;

public class ThemeException extends Exception {
	private static final long serialVersionUID = 1L;

	public ThemeException(String message) {
		super(message);
	}
}
