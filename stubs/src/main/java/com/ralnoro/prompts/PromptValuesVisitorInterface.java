/* Stand-in for the vendor platform's visitor of a tree of prompt values (see README, "Stand-ins"). */
package com.ralnoro.prompts;

public interface PromptValuesVisitorInterface {
	/** Called for each prompt values object of the tree. */
	void visit(PromptValuesInterface promptValues);
}
