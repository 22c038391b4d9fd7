package com.ralnoro.iquery.metadata.expr;

/**
 * An expression of the query model.
 */
public interface ExpressionInterface
{
}
