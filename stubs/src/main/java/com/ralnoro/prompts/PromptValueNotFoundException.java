/* Stand-in for the vendor platform's "no value for this prompt" exception (see README, "Stand-ins"). */
package com.ralnoro.prompts;

/** No value is known for a prompt. */
public class PromptValueNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public PromptValueNotFoundException(String message) {
		super(message);
	}
}
