/* Stand-in for the vendor platform's contract of prompt definitions whose values come from a value provider (see README, "Stand-ins"). */
package com.ralnoro.prompts.definitions;

import com.ralnoro.storage.valueprovider.ValueProviderInterface;

/** A definition that offers the values of a value provider. */
public interface ValueProviderDefinitionInterface extends PromptDefinitionInterface {
	ValueProviderInterface getValueProvider();

	void setValueProvider(ValueProviderInterface provider);
}
