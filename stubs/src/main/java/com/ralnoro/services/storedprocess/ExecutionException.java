/* Stand-in for the vendor platform's stored process execution exception (see README, "Stand-ins"). */
package com.ralnoro.services.storedprocess;

public class ExecutionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ExecutionException(String message) {
		super(message);
	}

	public ExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
