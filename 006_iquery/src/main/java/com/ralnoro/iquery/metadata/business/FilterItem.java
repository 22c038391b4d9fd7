/*
 * A business item whose filter is an expression that can be set, with data items and prompts
 * listed as raw lists under integer options.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.List;

/**
 * A filter of a business model.
 */
public interface FilterItem
    extends BusinessItem
{
    List getDataItems(int options);

    ExpressionInterface getExpression();

    List getPrompts(int options);

    void setExpression(ExpressionInterface expr) throws MetadataException;
}
