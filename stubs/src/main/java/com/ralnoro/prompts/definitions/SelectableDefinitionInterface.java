/* Stand-in for the vendor platform's contract of prompt definitions with single or multiple selection (see README, "Stand-ins"). */
package com.ralnoro.prompts.definitions;

/** A definition whose value is one or several selections. */
public interface SelectableDefinitionInterface extends PromptDefinitionInterface {
	int SINGLE_SELECTION = 300;
	int MULTIPLE_SELECTION = 301;
	int MULTIPLE_ORDERED_SELECTION = 302;

	/** {@link #SINGLE_SELECTION}, {@link #MULTIPLE_SELECTION} or {@link #MULTIPLE_ORDERED_SELECTION}. */
	int getSelectionType();
}
