/*
 * Reads and replaces the filter cascades of a container and gives its expression. It can also swap
 * one business model resource for another within a given model.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.List;

/**
 * Updates a filter cascade container.
 */
public interface FilterCascadeContainerUpdater
{
    List<FilterCascadeInterface> getCascades(boolean getAllExpressionInfo);

    ExpressionInterface getExpression();

    void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource, BusinessModel model) throws MetadataException;

    /**
     * This overload adds a doChildren flag to the resource swap.
     */
    void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource, BusinessModel model, boolean doChildren) throws MetadataException;

    /**
     * Accepts a list of any FilterCascadeInterface subtype.
     */
    void setCascades(List<? extends FilterCascadeInterface> filterCascades);
}
