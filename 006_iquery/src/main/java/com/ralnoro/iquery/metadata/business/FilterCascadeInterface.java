package com.ralnoro.iquery.metadata.business;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

/**
 * A filter cascade.
 */
public interface FilterCascadeInterface
{
    PromptDefinitionInterface getPrompt();
}
