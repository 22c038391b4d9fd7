package com.ralnoro.iquery.metadata.expr;

/**
 * A value that is not calculated.
 */
public interface NonCalculatedValue extends ExpressionInterface
{
}
