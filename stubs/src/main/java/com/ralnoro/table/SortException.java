/* Stand-in for the vendor platform's table sort exception (see README, "Stand-ins"). */
package com.ralnoro.table;

/** A table could not be sorted. */
public class SortException extends Exception {
	private static final long serialVersionUID = 1L;

	public SortException(Throwable cause) {
		super(cause);
	}
}
