/*
 * Declares a filter that joins a left and a right FilterItem by a ConditionalRelationType and may
 * negate the result; since it is itself a FilterItem, compound filters can nest as either side.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;

/**
 * A filter made of other filters.
 */
public interface CompoundFilter
    extends FilterItem
{
    FilterItem getLeftFilter();

    ConditionalRelationType getRelationType();

    FilterItem getRightFilter();

    boolean isNegated();

    void setLeftFilter(FilterItem fi);

    void setRelationType(ConditionalRelationType rType);

    void setRightFilter(FilterItem fi);

    void setIsNegated(boolean negate);
}
