/* Stand-in for the vendor platform's exception for an object saved by a newer, incompatible version (see README, "Stand-ins"). */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;

public class VersionIncompatibleException extends ServiceException {
	private static final long serialVersionUID = 1L;

	public VersionIncompatibleException(String message) {
		super(message);
	}
}
