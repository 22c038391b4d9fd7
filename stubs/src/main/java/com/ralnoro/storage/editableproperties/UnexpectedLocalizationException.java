/* Stand-in for the vendor's storage client library: UnexpectedLocalizationException, a failure to read or write localized properties. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.editableproperties;

public class UnexpectedLocalizationException extends RuntimeException {
	public UnexpectedLocalizationException(Throwable cause) { super(cause); }

	public UnexpectedLocalizationException(String message) { super(message); }
}
