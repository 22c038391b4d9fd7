/* Stand-in for the vendor platform's exception for a service that could not be started (see README, "Stand-ins"). */
package com.ralnoro.services;

public class InitializationException extends ServiceException {
	private static final long serialVersionUID = 1L;

	public InitializationException(String message) {
		super(message);
	}

	public InitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
