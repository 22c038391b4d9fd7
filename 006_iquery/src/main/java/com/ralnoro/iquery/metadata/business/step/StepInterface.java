package com.ralnoro.iquery.metadata.business.step;

import com.ralnoro.iquery.metadata.business.ModelItem;

import java.util.List;

/**
 * A step of a query.
 */
public interface StepInterface
    extends ModelItem
{
    <T> List<T> getResources(Class<T> resourceClass, int flags);

}
