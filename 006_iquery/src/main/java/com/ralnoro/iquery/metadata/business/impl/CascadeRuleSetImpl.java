package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.CascadeRule;
import com.ralnoro.iquery.metadata.business.CascadeRuleItem;
import com.ralnoro.iquery.metadata.business.CascadeRuleSet;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The cascade rules of a query, in the order they were added. A rule object is held once: adding
 * the same rule again (for example from the same map of rules twice) changes nothing.
 */
final class CascadeRuleSetImpl implements CascadeRuleSet {

    private final List<CascadeRule> _rules = new ArrayList<CascadeRule>();

    CascadeRuleSetImpl ( ) {
    }

    /**
     * @return the rules in their order; the collection cannot be changed
     */
    @Override
    public Collection<CascadeRule> getRules ( ) {
        return Collections.unmodifiableList ( _rules );
    }

    /**
     * @return the first rule whose own item is based on the given prompt definition (by identity)
     *         with the given prompt values, or with the values they hold for that prompt; or
     *         <code>null</code> if there is none
     */
    @Override
    public CascadeRule getRuleBasedOn ( PromptDefinitionInterface prompt,
                                        PromptValuesInterface promptValues ) {
        PromptValuesInterface valuesForPrompt = promptValues == null ? null
                : promptValues.findPromptValuesForPromptDefinition ( prompt );
        for ( CascadeRule rule : _rules ) {
            CascadeRuleItem item = rule.getItem ( );
            if ( item != null && item.getPrompt ( ) == prompt
                    && ( same ( item.getPromptValues ( ), promptValues ) || same ( item.getPromptValues ( ), valuesForPrompt ) ) ) {
                return rule;
            }
        }
        return null;
    }

    private static boolean same ( PromptValuesInterface a,
                                  PromptValuesInterface b ) {
        return a == null ? b == null : a.equals ( b );
    }

    /**
     * Adds one rule, unless this set already holds it.
     */
    void addCascade ( CascadeRule rule ) {
        if ( rule != null && ! containsRule ( rule ) ) {
            _rules.add ( rule );
        }
    }

    /**
     * Adds each rule of the collection, in its order, that this set does not hold yet.
     */
    void addAllCascadeRules ( Collection<?> rules ) {
        for ( Object rule : rules ) {
            addCascade ( (CascadeRule) rule );
        }
    }

    private boolean containsRule ( CascadeRule rule ) {
        for ( CascadeRule held : _rules ) {
            if ( held == rule ) {
                return true;
            }
        }
        return false;
    }
}
