/* Stand-in for the vendor platform's exception for a failed call to a server (see README, "Stand-ins"). */
package com.ralnoro.services;

public class TransportException extends Exception {
	private static final long serialVersionUID = 1L;

	public TransportException(String message) {
		super(message);
	}

	public TransportException(String message, Throwable cause) {
		super(message, cause);
	}
}
