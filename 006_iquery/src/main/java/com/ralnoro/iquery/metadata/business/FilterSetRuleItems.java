/*
 * A clonable model item holding a raw list of rules. It is flagged as a union list and as post
 * filters, and offers typed resource lookup with flags.
 */
package com.ralnoro.iquery.metadata.business;

import java.util.List;

/**
 * The rule items of a filter set.
 */
public interface FilterSetRuleItems
    extends ModelItem
{
    Object clone() throws CloneNotSupportedException;

    List getList();

    <T> List<T> getResources(Class<T> resourceClass,
                                            int flags);

    boolean isPostFilters();

    boolean isUnionList();

    void setPostFilters(boolean isPostFilters);

    int size();
}
