/*
 * Holds a collection of cascade rules and finds the rule matching a given prompt definition
 * together with its prompt values.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.Collection;

/**
 * A set of cascade rules.
 */
public interface CascadeRuleSet
{
    Collection<CascadeRule> getRules();

    CascadeRule getRuleBasedOn(PromptDefinitionInterface prompt, PromptValuesInterface promptValues);
}
