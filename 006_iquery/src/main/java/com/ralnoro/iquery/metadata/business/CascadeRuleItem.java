package com.ralnoro.iquery.metadata.business;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.PromptValuesInterface;

/**
 * One item of a cascade rule.
 */
public interface CascadeRuleItem
{
    PromptValuesInterface getPromptValues();

    PromptDefinitionInterface getPrompt();
}
