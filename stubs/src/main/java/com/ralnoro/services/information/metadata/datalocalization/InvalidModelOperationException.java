/* Stand-in for the vendor platform's exception for a data localization model that does not fit the tables (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata.datalocalization;

import com.ralnoro.services.ServiceException;

public class InvalidModelOperationException extends ServiceException {
	private static final long serialVersionUID = 1L;

	public InvalidModelOperationException(String message) {
		super(message);
	}
}
