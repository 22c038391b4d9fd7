/* Stand-in for the vendor platform's connection factory exception (see README, "Stand-ins"). */
package com.ralnoro.services.connection;

public class ConnectionFactoryException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectionFactoryException(String message) {
		super(message);
	}

	public ConnectionFactoryException(Throwable cause) {
		super(cause);
	}

	public ConnectionFactoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
