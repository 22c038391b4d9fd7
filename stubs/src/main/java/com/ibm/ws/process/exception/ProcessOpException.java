/* Stand-in for the WebSphere process server's process operation exception, which JavaExceptionUtil looks up by name to mark an error as fatal (see README, "Stand-ins"). */
package com.ibm.ws.process.exception;

/** A process operation of the host application server failed. */
public class ProcessOpException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProcessOpException(String message) {
		super(message);
	}
}
