/* Stand-in for the vendor platform's transparent prompt group (a group shown as its members only) (see README, "Stand-ins"). */
package com.ralnoro.prompts.groups;

/** A prompt group that user interfaces show as its members, without a group level of its own. */
public class TransparentGroup extends PromptGroup {
}
