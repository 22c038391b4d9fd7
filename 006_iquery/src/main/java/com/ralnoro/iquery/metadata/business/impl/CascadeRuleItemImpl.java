/*
 * Pairs a prompt definition with a set of prompt values, both fixed at construction and either
 * allowed to be null. Equality and the hash code depend on both parts, and toString shows the
 * prompt name with the prompt group label in the default viewer locale.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.CascadeRuleItem;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroupInterface;

import java.util.Locale;

final class CascadeRuleItemImpl implements CascadeRuleItem {
    private PromptDefinitionInterface _prompt;
    private PromptValuesInterface _promptValues;

    CascadeRuleItemImpl ( PromptDefinitionInterface prompt,
                          PromptValuesInterface promptValues ) {
        _prompt = prompt;
        _promptValues = promptValues;
    }

    @Override
    public PromptValuesInterface getPromptValues ( ) {
        return _promptValues;
    }

    @Override
    public PromptDefinitionInterface getPrompt ( ) {
        return _prompt;
    }

    @Override
    public boolean equals ( Object obj ) {
        boolean result = false;
        if ( obj instanceof CascadeRuleItemImpl ) {
            CascadeRuleItemImpl cri = (CascadeRuleItemImpl) obj;
            // Equal only when both prompts are null or equal and both value sets are null or
            // equal; instances of other CascadeRuleItem implementations never compare equal.
            if ( ( ( _prompt == null && cri . _prompt == null )
                    || ( _prompt != null && _prompt . equals ( cri . _prompt ) ) )
                    && ( ( _promptValues == null && cri . _promptValues == null )
                    || ( _promptValues != null && _promptValues . equals ( cri . _promptValues ) ) ) ) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode ( ) {
        // Adds each part's hash to 11, using 0 for a null part, so objects that are equal by
        // equals get the same hash.
        int hasCode = 11;
        hasCode += ( _prompt != null ) ? _prompt . hashCode ( ) : 0;
        hasCode += ( _promptValues != null ) ? _promptValues . hashCode ( ) : 0;
        return hasCode;
    }

    @Override
    public String toString ( ) {
        // i18N not needed.
        Locale locale = LocaleUtilities.getDefaultViewerLocale ();
        // Produces "[promptName,groupLabel]", printing "null" for a missing prompt, value set or
        // group.
        PromptGroupInterface promptGroup = ( _promptValues != null ) ? _promptValues . getPromptGroup ( ) : null;
        return "[" + ( ( _prompt != null ) ? _prompt . getPromptName ( ) : null ) + ","
                + ( ( promptGroup != null ) ? promptGroup . getPromptGroupLabel ( locale ) : null ) + "]";

    }

}
