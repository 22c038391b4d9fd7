package com.ralnoro.analytics.mfg.queueapi.client;

/**
 * Raised while a task is running, for example when the results of a stored process or of
 * submitted code report a failure.
 */
public class RunningException extends QueuingException {
	private static final long serialVersionUID = 1L;

	public RunningException(String message) {
		super(message);
	}

	public RunningException(String message, Throwable cause) {
		super(message, cause);
	}
}
