package com.ralnoro.iquery.metadata.expr;

/**
 * A constant value.
 */
public interface ConstantExpressionInterface extends ExpressionInterface
{
}
