/* Stand-in for the vendor's storage client library: OLAPException, an error of the OLAP client. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap;

public class OLAPException extends Exception {
	public OLAPException() { super(); }

	public OLAPException(String message) { super(message); }

	public OLAPException(Throwable cause) { super(cause); }

	public OLAPException(Throwable cause, String message) { super(message, cause); }
}
