/* Stand-in for the vendor platform's contract of range prompt definitions (see README, "Stand-ins"). */
package com.ralnoro.prompts.definitions;

/** A definition whose value is a range (a start and an end value). */
public interface BaseDefinitionRangeInterface extends PromptDefinitionInterface {
}
