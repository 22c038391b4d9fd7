/*
 * Declares an expression that holds data items and reports its leaf items and any user-typed
 * aggregation.
 */
package com.ralnoro.iquery.metadata.expr;

import java.util.List;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * An expression that holds data items.
 */
public interface DataItemContainerExpression extends ExpressionInterface
{

	boolean containsUserTypedAggregation() throws MetadataException;

	List getLeafDataItems();
}
