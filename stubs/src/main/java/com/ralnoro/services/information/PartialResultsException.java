/* Stand-in for the vendor platform's exception for a search that could only return part of its results (see README, "Stand-ins"). */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;

public class PartialResultsException extends ServiceException {
	private static final long serialVersionUID = 1L;

	public PartialResultsException(String message) {
		super(message);
	}
}
