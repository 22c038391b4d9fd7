/* Stand-in for the vendor platform's text prompt definition contract (see README, "Stand-ins"). */
package com.ralnoro.prompts.definitions;

import java.util.List;

/** A definition of text values. */
public interface TextDefinitionInterface extends PromptDefinitionInterface {
	/** Names of the transforms (TRIM, UPPERCASE, LOWERCASE) applied to values, in order. */
	List<String> getValueTransforms();
}
