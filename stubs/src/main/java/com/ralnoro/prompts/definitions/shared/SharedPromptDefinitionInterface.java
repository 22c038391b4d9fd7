/* Stand-in for the vendor platform's contract of prompt definitions shared through the metadata server (see README, "Stand-ins"). */
package com.ralnoro.prompts.definitions.shared;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

/** A definition kept once on the server and used by reference. */
public interface SharedPromptDefinitionInterface extends PromptDefinitionInterface {
}
