package com.ralnoro.analytics.mfg.queueapi.client;

/**
 * Checked exception raised by the queuing framework and by the tasks and jobs that run on it.
 */
public class QueuingException extends Exception {
	private static final long serialVersionUID = 1L;

	public QueuingException() {
		super();
	}

	public QueuingException(String message) {
		super(message);
	}

	public QueuingException(String message, Throwable cause) {
		super(message, cause);
	}

	public QueuingException(Throwable cause) {
		super(cause);
	}
}
