/* Stand-in for the vendor platform's helper that swaps prompt definitions by prompt id (see README, "Stand-ins"). */
package com.ralnoro.prompts;

import com.ralnoro.prompts.definitions.PromptDefinition;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

/** Replaces definitions in prompt values by newer definitions with the same prompt id. */
public final class PromptDefinitionReference {
	private PromptDefinitionReference() {
	}

	/**
	 * Puts definition in place of the definition with its prompt id, keeping the value set for
	 * the old one; the value must satisfy the new definition.
	 */
	public static void replaceDefinitionByPromptID(PromptValuesInterface values, PromptDefinitionInterface definition)
			throws PromptValueNotFoundException, InvalidPromptValueException {
		PromptDefinitionInterface old = values instanceof PromptValues
				? ((PromptValues) values).findByPromptID(definition.getPromptID()) : null;
		if (old == null)
			throw new PromptValueNotFoundException("No prompt with id " + definition.getPromptID());
		if (old == definition)
			return;
		PromptValues holder = (PromptValues) values.findPromptValuesForPromptDefinition(old);
		Object value = holder.getPromptValue(old);
		boolean wasSet = holder.isPromptValueAvailable(old);
		holder.replaceDefinition(old, definition);
		if (wasSet && definition instanceof PromptDefinition)
			((PromptDefinition) definition).validateValue(value);
	}
}
