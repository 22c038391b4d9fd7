package com.ralnoro.analytics.mfg.queueapi.client;

/**
 * Raised when code run on the compute server (submitted code or a stored process) ends with an
 * error in its log.
 */
public class RunningExceptionBaseSASCode extends RunningException {
	private static final long serialVersionUID = 1L;

	public RunningExceptionBaseSASCode(String message) {
		super(message);
	}

	public RunningExceptionBaseSASCode(String message, Throwable cause) {
		super(message, cause);
	}
}
