/*
 * Holds a general filter set and builds rule item lists for a filter set member. The combined
 * lists can optionally take a list of values, and session lists always take one.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * Holds filter set rules.
 */
public interface FilterSetRulesContainer
{
    FilterSetRuleItems getCombinedFilterSetRuleList(FilterSetMember filterSetMember) throws MetadataException;

    FilterSetRuleItems getCombinedFilterSetRuleList(FilterSetMember filterSetMember, List pcValues) throws MetadataException;

    FilterSet getGeneralFilterSet() throws MetadataException;

    FilterSetRuleItems getSessionFilterSetRuleList(FilterSetMember filterSetMember, List pcValues) throws MetadataException;

    /**
     * newFilterSet makes a filter set of the type that setGeneralFilterSet accepts.
     */
    FilterSet newFilterSet() throws MetadataException;

    /**
     * newFilterSetRuleItems builds rule items from a raw list of items and a union flag.
     */
    FilterSetRuleItems newFilterSetRuleItems(List itemsList,
            boolean union) throws MetadataException;

    void setGeneralFilterSet(FilterSet filterSet) throws MetadataException;
}
