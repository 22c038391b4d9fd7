/* Stand-in for the vendor platform's prompt group contract (see README, "Stand-ins"). */
package com.ralnoro.prompts.groups;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.util.xmlpersist.PersistenceInterface;

import java.util.List;
import java.util.Locale;

/** An ordered set of prompt definitions with a label and a description. */
public interface PromptGroupInterface extends PersistenceInterface {
	/** The definitions of the group, in order (a copy). */
	List<PromptDefinitionInterface> getPromptDefinitions(boolean recursive);

	void addPromptDefinition(PromptDefinitionInterface definition);

	String getPromptGroupLabel(Locale locale);

	String getPromptGroupDescription(Locale locale);

	/** True when the definition is in the group. */
	boolean hasPromptDefinition(PromptDefinitionInterface definition);

	/** Whether user interfaces hide the group (and its definitions). */
	boolean isPromptGroupHidden();

	void setPromptGroupHidden(boolean hidden);
}
