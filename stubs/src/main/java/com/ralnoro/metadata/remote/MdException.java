/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): an error reported by the metadata store. */
package com.ralnoro.metadata.remote;

public class MdException extends Exception {
	private static final long serialVersionUID = 1L;

	public MdException(String message) {
		super(message);
	}

	public MdException(Throwable cause) {
		super(cause);
	}
}
