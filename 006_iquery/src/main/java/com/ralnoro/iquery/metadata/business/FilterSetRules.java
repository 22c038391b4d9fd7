/*
 * A map-like store from filter set member to rule items, with clear, lookup, key listing and put.
 */
package com.ralnoro.iquery.metadata.business;

/**
 * The rules of a filter set.
 */
public interface FilterSetRules
{
    void clear();

    boolean containsMember(FilterSetMember key);

    FilterSetRuleItems get(FilterSetMember key);

    FilterSetMember[] getMembers();

    Object put(FilterSetMember key, FilterSetRuleItems value);
}
