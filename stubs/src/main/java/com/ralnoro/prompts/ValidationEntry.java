/* Stand-in for the vendor platform's prompt definition validation finding (see README, "Stand-ins"). */
package com.ralnoro.prompts;

import java.io.Serializable;

/** One problem found when a prompt definition is validated. */
public class ValidationEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String _message;

	public ValidationEntry(String message) {
		_message = message;
	}

	public String getMessage() {
		return _message;
	}

	public String toString() {
		return _message;
	}
}
