package com.ralnoro.iquery.metadata.business;

import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

/**
 * One item of a cascade rule.
 */
public interface CascadeRuleItem
{
    PromptValuesInterface getPromptValues();

    PromptDefinitionInterface getPrompt();
}
