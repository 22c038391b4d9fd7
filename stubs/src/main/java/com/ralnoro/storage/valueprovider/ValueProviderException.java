/* Stand-in for the vendor's storage client library: ValueProviderException, a failure to provide values. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.valueprovider;

public class ValueProviderException extends Exception {
	public ValueProviderException(String message) { super(message); }

	public ValueProviderException(Throwable cause) { super(cause); }
}
