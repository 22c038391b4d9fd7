/* Stand-in for the vendor platform's invalid prompt value exception (see README, "Stand-ins"). */
package com.ralnoro.prompts;

/** A value does not satisfy its prompt definition. */
public class InvalidPromptValueException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidPromptValueException(String message) {
		super(message);
	}
}
