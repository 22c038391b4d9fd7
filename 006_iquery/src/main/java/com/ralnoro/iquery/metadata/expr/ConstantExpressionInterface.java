package com.ralnoro.iquery.metadata.expr;

/**
 * A constant value.
 */
public interface ConstantExpressionInterface extends ExpressionInterface
{

	int getExpressionType();

	/** @return the value as written (a character value without quotes). */
	String getValue();
}
