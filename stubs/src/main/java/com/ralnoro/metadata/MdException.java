/* Stand-in for the vendor platform's local (in-process) metadata object model (see README, "Stand-ins"): MdException. */
package com.ralnoro.metadata;

public class MdException extends Exception {
	private static final long serialVersionUID = 1L;

	public MdException(String message) {
		super(message);
	}
}
