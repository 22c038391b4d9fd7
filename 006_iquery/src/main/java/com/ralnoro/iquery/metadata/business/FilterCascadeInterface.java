/*
 * A model item linking a business prompt to a dependent filter and dependent prompts; getPrompt
 * and getDependentPrompts give their prompt definitions.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.Collection;

/**
 * A filter cascade.
 */
public interface FilterCascadeInterface
    extends ModelItem
{
    PromptDefinitionInterface getPrompt();

    Prompt getBusinessPrompt();

    CascadableFilter getDependentFilter();

    Collection<PromptDefinitionInterface> getDependentPrompts();
}
