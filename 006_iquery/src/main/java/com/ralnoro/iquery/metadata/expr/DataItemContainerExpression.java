package com.ralnoro.iquery.metadata.expr;

/**
 * An expression that holds data items.
 */
public interface DataItemContainerExpression extends ExpressionInterface
{
}
