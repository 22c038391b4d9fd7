/*
 * A business rule that maps each filter set member to its rule items, which are read and written
 * per member.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A set of filters.
 */
public interface FilterSet
    extends BusinessRule
{
    FilterSetRuleItems getFilterSetRuleItems(FilterSetMember member);

    void setFilterSetRuleItems(FilterSetMember member, FilterSetRuleItems ruleItems) throws MetadataException;
}
