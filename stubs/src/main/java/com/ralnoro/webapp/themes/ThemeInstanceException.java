/* Stand-in for the vendor platform's exception for a theme that cannot be made (see README, "Stand-ins"). */
package com.ralnoro.webapp.themes;

public class ThemeInstanceException extends ThemeException {
	private static final long serialVersionUID = 1L;

	public ThemeInstanceException(String message) {
		super(message);
	}
}
