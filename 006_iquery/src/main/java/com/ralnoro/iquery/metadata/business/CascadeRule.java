package com.ralnoro.iquery.metadata.business;

import java.util.Collection;

/**
 * A rule that cascades prompt values.
 */
public interface CascadeRule
{
    CascadeRuleItem getItem();

    Collection<CascadeRuleItem> getDependentItems();
}
