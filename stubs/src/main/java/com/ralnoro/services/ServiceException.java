/* Stand-in for the vendor platform's service exception, the base of the platform services' checked exceptions (see README, "Stand-ins"). */
package com.ralnoro.services;

public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceException() {
		super();
	}

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause);
	}

	/** The message is the cause's message when message is null. */
	public ServiceException(Throwable cause, String message) {
		super(message != null ? message : cause == null ? null : cause.getMessage(), cause);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
