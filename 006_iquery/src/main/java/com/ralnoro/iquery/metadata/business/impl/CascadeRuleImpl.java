package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.CascadeRule;
import com.ralnoro.iquery.metadata.business.CascadeRuleItem;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A cascade rule built while a query is examined: the values chosen for the prompt of its item
 * narrow the values offered by the prompts of its dependent items. The filters through which the
 * cascade acts are kept with it. Rules are not persisted; a query builds them on request.
 */
final class CascadeRuleImpl implements CascadeRule {

    private final CascadeRuleItem _item;

    private final List<CascadeRuleItem> _dependentItems = new ArrayList<CascadeRuleItem>();

    /** The filters (filter items or cascadable filter expressions) the cascade acts through. */
    private final List<ModelItem> _dependentFilters = new ArrayList<ModelItem>();

    CascadeRuleImpl ( CascadeRuleItem item ) {
        _item = item;
    }

    @Override
    public CascadeRuleItem getItem ( ) {
        return _item;
    }

    /**
     * @return the dependent items in their order; the list cannot be changed
     */
    @Override
    public Collection<CascadeRuleItem> getDependentItems ( ) {
        return Collections.unmodifiableList ( _dependentItems );
    }

    /**
     * Appends a dependent item.
     */
    void addDependentItem ( CascadeRuleItem item ) {
        _dependentItems.add ( item );
    }

    /**
     * Inserts a dependent item at the given position.
     */
    void addDependentItem ( int index,
                            CascadeRuleItem item ) {
        _dependentItems.add ( index, item );
    }

    /**
     * @return whether a dependent item pairs the given prompt definition with the given values
     */
    boolean hasDependentItemFor ( PromptDefinitionInterface prompt,
                                  PromptValuesInterface promptValues ) {
        return _dependentItems.contains ( new CascadeRuleItemImpl ( prompt, promptValues ) );
    }

    /**
     * Adds a filter the cascade acts through; a null filter or one already held (by identity) is
     * not added again.
     */
    void addDependentFilter ( ModelItem filter ) {
        if ( filter != null && ! containsDependentFilter ( filter ) ) {
            _dependentFilters.add ( filter );
        }
    }

    /**
     * @return whether the filter (compared by identity) is one the cascade acts through
     */
    boolean containsDependentFilter ( ModelItem filter ) {
        for ( ModelItem held : _dependentFilters ) {
            if ( held == filter ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString ( ) {
        // i18N not needed.
        return _item + " -> " + _dependentItems; //$NON-NLS-1$
    }
}
